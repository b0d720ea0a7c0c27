package com.raldario.dialer.ui;

/**
 * State shared by the screens: the registration status and the links and keys
 * of the provisioning server, read from the preferences by
 * {@link UserInfoActivity}.
 */
public class Splash {

	public static int status = 0;
	public static int status_opxml = 0;
	public static boolean device_reg_id_hit = false;

	public static String userSettings_httpLink = "", METHOD_NAME = "",
			SOAP_ACTION = "", brand_key = "", country_key = "", isp_key = "",
			imei_key = "", versionNum_key = "", request_param_1 = "",
			request_param_2 = "";

	public static String userSettings_httpLink_gprs = "",
			METHOD_NAME_gprs = "", SOAP_ACTION_gprs = "", brand_key_gprs = "",
			country_key_gprs = "", isp_key_gprs = "", imei_key_gprs = "",
			versionNum_key_gprs = "", request_param_1_gprs = "",
			request_param_2_gprs = "";

	/**
	 * Splits a number of seconds into hours, minutes and seconds.
	 * 
	 * @return the whole hours
	 */
	public static long splitComponentTimes(long seconds) {
		return seconds / 3600;
	}
}
