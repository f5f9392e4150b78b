/*
 * Holds request parameters: text values keyed by name, plus optional file entries for multipart
 * upload. HttpItem uses buildUrl for GET query strings and toPairs for form bodies, while
 * MultipartProducer reads params and fileParams directly.
 */
package app.http;

import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class RequestParams
{
	public HashMap<String, Param> params = new HashMap<String, Param>();
	public HashMap<String, Param> fileParams;

	/**
	 * Appends the URL-encoded pairs after '?', or after '&' when the base already has a query.
	 * Example: "/p?a=1" with b=2 gives "/p?a=1&b=2", and "/p" gives "/p?b=2". A trailing '&' is
	 * not doubled.
	 */
	public String buildUrl(String base)
	{
		if (this.params.size() == 0)
			return base;

		StringBuilder sb = new StringBuilder(2048);
		sb.append(base);
		int pos = base.indexOf('?');
		if (pos > -1) {
			if (base.charAt(base.length() - 1) != '&')
				sb.append('&');
		}
		else
			sb.append('?');

		String qr = org.apache.http.client.utils.URLEncodedUtils.format(toPairs(), "UTF-8");

		return sb.append(qr).toString();
	}

	public ArrayList<BasicNameValuePair> toPairs()
	{
		// Order follows HashMap iteration, so it is unspecified.
		ArrayList<BasicNameValuePair> ret = new ArrayList<BasicNameValuePair>(1 + this.params.size());
		for (Map.Entry<String, Param> e : this.params.entrySet()) {
			Param obj = e.getValue();
			ret.add(new BasicNameValuePair(obj.name, obj.value));
		}

		return ret;
	}
	
	public RequestParams() {
		
	}
	
	public RequestParams put(String name, long num){
		return put(name, String.valueOf(num));
	}
	
	public RequestParams put(String name, int num){
		return put(name, String.valueOf(num));
	}
	
	public RequestParams put(String name, double num){
		return put(name, String.valueOf(num));
	}
	
	/**
	 * A null value removes the name instead of storing null.
	 */
	public RequestParams put(String name, String str){
		if (str != null)
		     this.params.put(name, new Param(name, str));
		else
			this.params.remove(name);
		
		return this;
	}
	
	public String get(String name) {
		Param tv = this.params.get(name);
		return tv != null ? tv.value : null;
	}
	
	public int getInt(String name, int defval)
	{
		String tv = get(name);
		// A stored value that is not numeric throws NumberFormatException; the default is used
		// only when the name is absent.
		return tv != null ? Integer.valueOf(tv) : defval;
	}
	
	public long getLong(String name, long defval)
	{
		String tv = get(name);
		return tv != null ? Long.valueOf(tv) : defval;
	}
	
	public double getDouble(String name, double defval)
	{
		String tv = get(name);
		return tv != null ? Double.valueOf(tv) : defval;
	}

	public RequestParams putFile(String name, File file)
	{
		return putFile(name, file, null);
	}

	public RequestParams putFile(String name, File file, String mime)
	{
		// A null MIME type is looked up from the file name. A null file removes the entry and sets
		// the map back to null once it is empty, so HttpItem sends a plain form.
		if (file != null)
		{
			if (fileParams == null)
				fileParams = new HashMap<String, Param>();

			if (mime == null) {
				mime = MimeTypes.getMimeType(file.getName());
			}
			fileParams.put(name, new Param(name, file, mime));
		} else if (fileParams != null){
			fileParams.remove(name);
			if (fileParams.size() == 0)
				fileParams = null;
		}
		
		return this;
	}

	public void clear()
	{
		this.params.clear();

		if (fileParams != null) {
			this.fileParams.clear();
			this.fileParams = null;
		}
	}

	public void remove(String k)
	{
		this.params.remove(k);
	}

	public static class Param 
	{
		public String name;
		public String value;
		public File file;
		
		public Param(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		/**
		 * For file entries, value carries the MIME type.
		 */
		public Param(String name, File file, String mime)
		{
			this.name = name;
			this.value = mime;
			this.file = file;
		}
	}

	/**
	 * Keys are sorted and values are not URL-encoded; file entries are left out. Example: {b=2,
	 * a=1} gives "a=1&b=2".
	 */
	public StringBuilder toSortedQuery()
	{
		StringBuilder sb = new StringBuilder();
		
		TreeSet<String> sorted = new TreeSet<String>();
		sorted.addAll(this.params.keySet());
		
		for (String k : sorted) {
			if (sb.length() > 0)
				sb.append("&");
			sb.append(k).append("=").append(this.params.get(k).value);
		}
		
		return sb;
	}
}
