package com.zenrotor.gamesdk;

/**
 * 属性管理类
 */
public enum UserAttributeOperation {

    /**
     * 设置属性值
     */
    USER_SET,

    /**
     * 设置属性值，只有没有被设置过才会生效
     */
    USER_SET_ONCE,

    /**
     * 对某个属性做递增操作
     */
    USER_INCREMENT,

    /**
     * 一个数字类型的属性只记录 max 的那个值
     */
    USER_MAX,

    /**
     * 一个数字类型的属性只记录 min 的那个值
     */
    USER_MIN,

    /**
     * 如果该用户属性类型为 List ，可以增加元素
     */
    USER_APPEND,

    /**
     * 唯一性操作
     */
    USER_UNIQ_APPEND,

    /**
     * 删除单个属性
     */
    USER_UNSET,

    /**
     * 删除一个用户
     */
    USER_DELETE,
}
