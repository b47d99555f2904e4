/*
 * Holds the metadata for one downloadable plugin: its code, name, update notes, download url,
 * numeric version, signature, package md5, type and native-library flag, plus a local dex path.
 * Each field has a plain getter and setter that keep the snake_case field names, and toString
 * prints every field on one line.
 */
package com.zenrotor.dl.model;

public class SdkPluginInfo {


    /**
     * Marked transient, so default Java serialization leaves it out; setDexPath is the only way it
     * gets filled.
     */
    private transient String dexPath;


    /**
     * 插件编号
     */
    private String code;

    /**
     * 插件名称
     */
    private String plugin_name;

    /**
     * 更新说明
     */
    private String update_desc;

    /**
     * 下载地址
     */
    private String url;

    /**
     * 当前版本
     */
    private float version;

    /**
     * 签名信息
     */
    private String sign;

    /**
     * 包md5
     */
    private String md5;

    /**
     * 插件类型
     */
    private int type;


    /**
     * 是否带有so库
     */
    private int has_so;

    public String getCode() {
        return code;
    }

    public String getDexPath() {
        return dexPath;
    }

    /**
     * An int flag rather than a boolean, returned exactly as stored.
     */
    public int getHas_so() {
        return has_so;
    }

    public String getMd5() {
        return md5;
    }

    public String getPlugin_name() {
        return plugin_name;
    }

    public String getSign() {
        return sign;
    }

    public int getType() {
        return type;
    }

    public String getUpdate_desc() {
        return update_desc;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The version is a float, so ordering is numeric: 1.2 compares greater than 1.15, and a
     * written 1.10 reads as 1.1.
     */
    public float getVersion() {
        return version;
    }


    public void setCode(String code) {
        this.code = code;
    }

    public void setDexPath(String dexPath) {
        this.dexPath = dexPath;
    }

    public void setHas_so(int has_so) {
        this.has_so = has_so;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPlugin_name(String plugin_name) {
        this.plugin_name = plugin_name;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdate_desc(String update_desc) {
        this.update_desc = update_desc;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints every field, including the transient dexPath and the sign and md5 values, and
        // prints null fields as null.
        return "SdkPluginInfo{" +
                "dexPath='" + dexPath + '\'' +
                ", code='" + code + '\'' +
                ", plugin_name='" + plugin_name + '\'' +
                ", update_desc='" + update_desc + '\'' +
                ", url='" + url + '\'' +
                ", version=" + version +
                ", sign='" + sign + '\'' +
                ", md5='" + md5 + '\'' +
                ", type=" + type +
                ", has_so=" + has_so +
                '}';
    }

}
