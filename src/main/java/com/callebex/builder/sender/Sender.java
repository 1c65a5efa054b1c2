/*
 * Sends POST requests to a server chosen once from properties and turns HTTP status codes into
 * builder exceptions. getInstance lazily creates one shared instance. Its constructor resolves the
 * ServerType.Server constant from app_type (default "game") and manager_country. post builds a
 * Requestor from that server's host, key and port, the shared cookie manager and the caller's
 * progress-bar flags, then hands it to run, which returns the response only on status 200.
 */
package com.callebex.builder.sender;

import com.callebex.builder.common.AppGuardProperties;
import com.callebex.builder.common.ServerType;
import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.request.Requestor;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;

import okhttp3.Response;

public class Sender {
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static Sender mInstance = null;
	private ServerType.Server mServer;
	/**
	 * Shared by every post call, so cookies stored from one response are offered on later
	 * requests; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent
	 * them.
	 */
	private CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

	public static Sender getInstance() throws AppGuardBuilderException {
		if (mInstance == null) {
			mInstance = new Sender();
		}
		return mInstance;
	}

	private Sender() throws AppGuardBuilderException {
		try {
			// The constant name is APPTYPE_COUNTRY, e.g. app_type "game" and manager_country "us"
			// give GAME_US; an unknown combination makes valueOf throw IllegalArgumentException,
			// reported as a properties problem.
			mServer = ServerType.Server.valueOf(AppGuardProperties.getKey("app_type", "game").toUpperCase() + "_"
					+ AppGuardProperties.getKey("manager_country").toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new AppGuardBuilderException("Please check manager_country in appguard.properties.");
		}
	}

	public Response post(String path, Map<String, Object> params, boolean uploadProgressBar, boolean downloadProgressBar)
			throws AppGuardBuilderException {
		// The timeout value is 1000 * 60 * 10 = 600000.
		Requestor.Builder builder = new Requestor.Builder().setHost(mServer.getUrl()).setCertKey(mServer.getPublicKey())
				.setPort(mServer.getPort()).setPath(path).setDownloadProgressBar(downloadProgressBar)
				.setUploadProgressBar(uploadProgressBar).setParams(params).setCookie(cookieManager).setTimeout(1000 * 60 * 10);

		return  run(builder.build());
	}

	/**
	 * Only 200 returns the response; each listed status gets its own message with the code
	 * appended, and any other status, including other 2xx codes, falls to the generic error.
	 */
	private Response run(Requestor req) throws AppGuardBuilderException {
		Response response = req.connect();
		int responseCode = response.code();
		if (responseCode == 200) {
			return response;
		} else if (responseCode == 400) {
			throw new AppGuardBuilderException("Check your certKey or licenseKey in properties. : " + Integer.toString(responseCode));
		} else if (responseCode == 401) {
			throw new AppGuardBuilderException("Certfication info incorrect. : " + Integer.toString(responseCode));
		} else if (responseCode == 402) {
			throw new AppGuardBuilderException("Unauthorized certfication. : " + Integer.toString(responseCode));
		} else if (responseCode == 403) {
			throw new AppGuardBuilderException("Not allow ip. : " + Integer.toString(responseCode));
		} else if (responseCode == 405) {
			throw new AppGuardBuilderException("Unauthorized module Version. : " + Integer.toString(responseCode));
		} else if (responseCode == 406) {
			throw new AppGuardBuilderException("Invalid file contents. : " + Integer.toString(responseCode));
		} else if (responseCode == 408) {
			throw new AppGuardBuilderException("Fail to delete APK files : " + Integer.toString(responseCode));
		} else if (responseCode == 409) {
			throw new AppGuardBuilderException(
					"Please check options in appguard.properties file. (dex_protection / so_enc_type) : " + Integer.toString(responseCode));
		} else if (responseCode == 410) {
			throw new AppGuardBuilderException("Please check options in appguard.properties file. (target_class) : " + Integer.toString(responseCode));
		} else if (responseCode == 411) {
			throw new AppGuardBuilderException("AppGuard Service is under maintenance." + Integer.toString(responseCode));
		} else {
			throw new AppGuardBuilderException("Unknown error. Please contact Example Vendor Co. : " + Integer.toString(responseCode));
		}
	}
}
