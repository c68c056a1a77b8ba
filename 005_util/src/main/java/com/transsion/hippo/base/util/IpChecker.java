package com.transsion.hippo.base.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * IP地址白名单检查器 .<br/>
 *
 */
public class IpChecker {
    private Set<String> allowedIpSet = new HashSet<>();
    /**
     * Starts allowing every address. init turns this off only for a non-blank list other than "*".
     */
    private boolean allowAllIps = true;

    /**
     * 白名单默认包含本地IP
     *
     * @param allowedIps 被允许的IP地址(逗号分隔) 或 *
     */
    public IpChecker(String allowedIps) {
        this.init(allowedIps, true);
    }

    /**
     * 自定义白名单是否需包含本地IP
     *
     * @param allowedIps  被允许的IP地址(逗号分隔) 或 *
     * @param includeLocal 白名单是否需包含本地IP
     */
    public IpChecker(String allowedIps, boolean includeLocal) {
        this.init(allowedIps, includeLocal);
    }

    private void init(String allowedIps, boolean includeLocal) {
        if (StringUtils.isNotBlank(allowedIps) && !allowedIps.equals("*")) {
            allowAllIps = false;

            // 白名单加入本地IP
            if (includeLocal && allowedIps.indexOf("127.0.0.1") == -1) {
                allowedIps += ',' + "127.0.0.1";
            }
            // Entries are not trimmed, so "a, b" stores " b" with its leading space.
            String[] ipArray = allowedIps.split(",");
            for (String ip : ipArray) {
                allowedIpSet.add(ip);
            }
        } else {
            allowAllIps = true;
        }
    }

    public boolean isAllowedIp(String ip) {
        if (allowAllIps) {
            return true;
        }

        if (ip.indexOf(":") != -1) {// 去掉端口号及开头的斜杠
            // An IPv6 address has a port only as "[ip]:port"; a bare IPv6 address is kept whole.
            if (ip.contains("]:") || ip.indexOf(":") == ip.lastIndexOf(":")) {
                ip = StringUtils.strip(ip.substring(0, ip.lastIndexOf(":")).replace("/", ""), "[]");
            }
        }

        return allowedIpSet.contains(ip);
    }

}
