/*
 * The calls split into getters that return credentials or state as strings and actions such as
 * login, logout, token changes and the float switch; each implementation decides how to carry them
 * out.
 */
package com.zenrotor.sdkweb.view;

/** What a web page of the SDK may ask of it through the JS bridge. */
public interface IUserHandler {
    void authIdentify(String authStr);

    void changeAccount();

    String getAgent();

    String getAppId();

    String getClientId();

    String getClientKey();

    String getRoleInfo();

    String getRsaKey();

    String getToken();

    void loginRetUrl(String url);

    void logout();

    void resetToken();

    void selectAccountLogin(String userName, String userPwd);

    void setToken(String token);

    void switchFloat(int status);
}
