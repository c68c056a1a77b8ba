/*
 * Extracts a key of type K from an enum constant of type T.
 */
package com.transsion.hippo.base.util;

/**
 * 自定义枚举值获取接口 <br/>
 *
 */
public interface EnumKeyGetter<T extends Enum<T>, K> {

	K getKey(T t);
}
