/*
 * An immutable region-file row that find returns: all four fields are final and set once. The
 * tests pin type 3 for names ending 省 or 自治区, 2 for 中国 and 中国大陆, 1 for 全球, and 0 for NULL.
 */
package com.transsion.hippo.base.ipb;

/**
 * 地区
 * <p>
 * 地区库的一行:国家,省行政编号,省行政名称,及由名称得出的地区类型
 * </p>
 */
public class Region {

    /** 国家(底库第三列的编码) */
    private final String country;
    /** 省行政编号 */
    private final String provinceCode;
    /** 省行政名称 */
    private final String provinceName;
    /** 地区类型: 3-省/自治区, 2-中国, 1-全球, 0-未知 */
    private final int type;

    public Region(String country, String provinceCode, String provinceName, int type) {
        this.country = country;
        this.provinceCode = provinceCode;
        this.provinceName = provinceName;
        this.type = type;
    }

    public String getCountry() {
        return country;
    }
    public String getProvinceCode() {
        return provinceCode;
    }
    public String getProvinceName() {
        return provinceName;
    }
    public int getType() {
        return type;
    }
}
