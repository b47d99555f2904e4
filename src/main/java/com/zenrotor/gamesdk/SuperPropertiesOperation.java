package com.zenrotor.gamesdk;

/**
 * 公共属性管理类
 *
 */
public enum SuperPropertiesOperation {

    /**
     * 设置公共属性
     */
    SUPER_SET,

    /**
     * 删除设置了的公共属性
     */
    SUPER_UNSET,

    /**
     * 清除所有公共属性
     */
    SUPER_CLEAR,
}
