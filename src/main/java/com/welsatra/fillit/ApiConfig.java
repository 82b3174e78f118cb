/*
 * Builds the login, logout and prepay endpoint URLs by appending fixed servlet paths to one base
 * address, which comes from the system property fillit.server or a built-in default.
 */
package com.welsatra.fillit;

/**
 * fillit API地址配置
 */
public class ApiConfig {

    /**
     * 服务器地址，可由系统属性 fillit.server 指定
     */
    public static String getServer(){
    	// Each call re-reads the property, so every getter below picks up a change made before it
    	// is called.
    	return System.getProperty("fillit.server", "http://server.example");
    }

    /**
     * 登录接口地址
     */
    public static String getLoginUrl(){
    	return getServer() + "/Fillit_Server/LoginServlet";
    }

    /**
     * 登出接口地址
     */
    public static String getLogoutUrl(){
    	return getServer() + "/Fillit_Server/LogoutServlet";
    }

    /**
     * 获取订单PrepayId地址
     */
    public static String getPrePayIdUrl(){
    	return getServer() + "/Fillit_Server/GetPrePayIdServlet";
    	}

}
