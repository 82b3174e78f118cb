package com.welsatra.fillit;

/**
 * fillit API地址配置
 */
public class ApiConfig {

    /**
     * 登录接口地址
     */
    public static String getLoginUrl(){
    	return "http://server.example/Fillit_Server/LoginServlet";
    }

    /**
     * 登出接口地址
     */
    public static String getLogoutUrl(){
    	return "http://server.example/Fillit_Server/LogoutServlet";
    }

    /**
     * 获取订单PrepayId地址
     */
    public static String getPrePayIdUrl(){
    	return "http://server.example/Fillit_Server/GetPrePayIdServlet";
    	}

}
