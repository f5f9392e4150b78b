/*
 * Sends an order confirmation to the payment server and turns the reply into PayParams.
 * confirmOrder builds the request fields and adds the common parameters. postForm posts them as a
 * sorted form query and returns the body as text. The JSON reply becomes either parsed payment
 * data or an error message. Network and parse failures never reach the caller as exceptions and
 * always end up in result.error.
 */
package com.telnevia.b2s.pay;

import com.telnevia.b2s.bean.PayParams;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.net.CommonParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import app.http.RequestParams;

public class PayOrderClient {
	public static PayParams confirmOrder(String payType, String extId, String oneExtId, int boughtFrom) {
		RequestParams params = new RequestParams();
		params.put("payType", payType);
		params.put("extId", extId);
		params.put("oneExtId", oneExtId);
		params.put("boughtFrom", boughtFrom + "");
		// Adds the shared request fields to the same params object before it is posted.
		CommonParams.getInstance().fillCommonParams(params);

		// An empty configured pay URL falls back to the built-in host.
		String strBack = postForm((AppConfig.PAY_URL.isEmpty() ? "https://api.service.example" : AppConfig.PAY_URL) + "/Client/B2spay/confirmOrder", params);
		PayParams result = new PayParams();
		try {
			JSONObject json = new JSONObject(strBack);
			int code = json.optInt("code", -1);
			JSONObject data = json.optJSONObject("data");
			// Only code 10000 counts as success. A missing code reads as -1 and takes the error
			// branch, which uses the server's msg or a default text.
			if (code != 10000) {
				result.error = json.optString("msg", "支付失败，请重试！");
			} else {
				String type = data.optString("payType", "");
				String payId = data.getString("payId");
				int exp = data.getInt("ext");
				// parse replaces the empty result object, so payId and ext are set on the parsed
				// one.
				result = PayParams.parse(data.getJSONObject("info"), type);
				result.payId = payId;
				result.ext = exp;
			}
		} catch (Exception e) {
			// A failed post lands here as well: postForm returns "", new JSONObject("") throws,
			// and the caller gets the default text. A null data or a missing payId, ext or info on
			// success ends here too.
			result.error = "支付失败，请重试！";
		}
		return result;
	}

    private static String postForm(String urlStr, RequestParams postData) {
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader bf = null;

        // In debug builds, resets the process-wide default HTTPS socket factory before any
        // connection is opened.
        if (AppConfig.DEBUG) {
            installDefaultSocketFactory(conn);
        }

        StringBuilder sb = null;
        String line = "";
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStream out = conn.getOutputStream();
            // sb holds the request body first and is later cleared to collect the response.
            sb = postData.toSortedQuery();

            byte[] buffer = sb.toString().getBytes();
            out.write(buffer);
            conn.connect();

            is = conn.getInputStream();
            bf = new BufferedReader(new InputStreamReader(is));
            sb.setLength(0);

            // Lines are joined without separators because readLine drops the line breaks.
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        } finally {
            try {
                if (bf != null) {
                    bf.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // 使用系统默认的证书校验安装默认的SSLSocketFactory
    private static void installDefaultSocketFactory(HttpURLConnection conn) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null,
                    new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }
}
