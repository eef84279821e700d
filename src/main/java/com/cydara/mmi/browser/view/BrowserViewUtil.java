package com.cydara.mmi.browser.view;

import android.util.Base64;

import com.cydara.mmi.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browser view Util
 */
public class BrowserViewUtil {

	/**
	 * Read the value from a key from http header
	 * 
	 * @param headers
	 * @param name
	 * @return requested key value
	 */
	public static String readValueFromHeaders(String headers, String name) {
		// Finds the first occurrence of name anywhere in headers, with no token boundary check,
		// then reads the value after it. A quoted value runs to the next quote, for example
		// name="a b" gives "a b"; an unquoted one starts at a letter or '/' and ends at a space,
		// ';', quote, CR, LF or tab. Returns null when name is absent or no value follows.
		int pos = -1;
		int len = headers.length();
		String value = null;
		String key = name;
		int index = headers.indexOf(key);
		if (index != -1) {
			index += key.length();
			for (int i = index; i < len; i++) {
				char c = headers.charAt(i);
				if (c == '"') {
					pos = i + 1;
					index = headers.indexOf('"', pos);
					if (index != -1) {
						value = headers.substring(pos, index).trim();
						return value;
					}
					value = headers.substring(pos).trim();
					return value;
				}

				if (pos == -1
						&& ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '/'))) {
					pos = i;
					continue;
				}

				if (pos != -1
						&& (c == ' ' || c == ';' || c == '"' || c == 13
								|| c == 10 || c == '\t')) {
					int endpos = i;
					value = headers.substring(pos, endpos).trim();
					return value;
				}
			}
			if (pos != -1)
				value = headers.substring(pos).trim();
			return value;
		}
		return value;
	}

	/**
	 * Convert the api result to full base url if input is "Relative url " If
	 * input is "Absolute url " return the url as is
	 * 
	 * @param mBase
	 * @param url
	 * @return
	 */
	public static String getCompleteUrl(String mBase, String url, Logger log) {
		log.debug(".getCompleteUrl() mBase_ = %s", mBase);
		// if base is present and the URL doesn't have a scheme, then it is a
		// relative URL
		// so we need to expand it
		if (mBase != null && url.indexOf("://") < 0) {
			if (!mBase.endsWith("/")
					&& !url.startsWith("/")) {
				url = mBase + "/" + url;
			} else if (mBase.endsWith("/") && url.startsWith("/")) {
				url = mBase + url.substring(1);
			} else {
				url = mBase + url;
			}
		}
		log.debug(".getCompleteUrl() url = %s", url);
		return url;
	}

	/**
	 * Check the url is scxml or not
	 * 
	 * @param url
	 * 
	 * @return
	 */
	public static boolean isScxml(String url) {

		return url.endsWith(".scxml") || url.endsWith(".x-scxml");
	}

	/**
	 * Help text: the prefix followed by each entry on its own line, or null
	 * when there are no entries
	 * 
	 * @param prefix
	 * @param node
	 * @return
	 */
	public static String getHelpText(String prefix, Hashtable<String, String> node) {
		String helpText = null;
		if (node.size() > 0) {
			StringBuffer helpBuf = new StringBuffer(prefix);
			for (Enumeration<String> en = node.elements(); en.hasMoreElements(); ) {
				String str = en.nextElement();
				helpBuf.append('\n');
				helpBuf.append(str);
			}
			helpText = helpBuf.toString();
		}
		return helpText;
	}

	/**
	 * 
	 * @param target
	 * @param contextData
	 * @return scripts
	 */
	public static String getTargetScript(String target, Object contextData, Logger log) {

		String script = null;

		// A trailing "()" is removed so the call is rebuilt with the argument, for example "f()"
		// with "hi" gives f('hi').
		if (target.endsWith("()")) {
			int len = target.length();
			target = target.substring(0, len - 2);
		}

		StringBuffer buf = new StringBuffer(target);
		buf.append('(');

		if (contextData != null) {

			// Byte data is sent as a quoted Base64 string without line breaks.
			if (contextData instanceof byte[]) {
				buf.append("'");
				buf.append(Base64.encodeToString((byte[]) contextData, Base64.NO_WRAP));
				buf.append("'");
			} else {
				String contextString;
				if (contextData instanceof String)
					contextString = (String) contextData;
				else
					contextString = contextData.toString();

				// Text that looks like a JSON object or array is inserted bare as a literal;
				// anything else is wrapped in single quotes.
				boolean isJson = (contextString.startsWith("{") &&
						contextString.endsWith("}")) ||
						(contextString.startsWith("[") &&
								contextString.endsWith("]"));

				if (!isJson) {
					buf.append("'");
				}

				// JSON goes in as a literal as it is. In a quoted string, backslashes must be doubled
				// before quotes are escaped, or the added escape backslashes would be doubled too.
				if (!isJson) {
					if (contextString.indexOf("\\") != -1)
						contextString = contextString.replace("\\", "\\\\");
					if (contextString.indexOf("\"") != -1)
						contextString = contextString.replace("\"", "\\\"");
					if (contextString.indexOf("'") != -1)
						contextString = contextString.replace("'", "\\'");
					log.debug(
							"BrowserViewUtil : getTargetScript():check#111 before escaping newline : "
									+ contextString);
					// Each run of CR or LF becomes one escape, so blank lines collapse, for
					// example "a\n\nb" gives a\nb.
					contextString = contextString.replaceAll("(\\r)+",
							"\\\\r").replaceAll("(\\n)+", "\\\\n");

					log.debug(
							"BrowserViewUtil : getTargetScript():check#111 after escaping newline : "
									+ contextString);
				}

				buf.append(contextString);

				if (!isJson) {
					buf.append("'");
				}
			}

		}

		buf.append(')');

		script = buf.toString();
		return script;
	}

	/**
	 * 
	 * @param contextData
	 * @return script parameter
	 */
	public static String getTargetScriptParams(Object contextData, Logger log) {

		StringBuffer buf = new StringBuffer();

		if (contextData != null) {

			if (contextData instanceof byte[]) {

				buf.append(Base64.encodeToString((byte[]) contextData, Base64.NO_WRAP));
			} else {
				String contextString;
				if (contextData instanceof String)
					contextString = (String) contextData;
				else
					contextString = contextData.toString();

				boolean isJson = (contextString.startsWith("{") &&
						contextString.endsWith("}")) ||
						(contextString.startsWith("[") &&
								contextString.endsWith("]"));

				if (contextString.indexOf("\\") != -1)
					contextString = contextString.replace("\\", "\\\\");
				if (contextString.indexOf("\"") != -1)
					contextString = contextString.replace("\"", "\\\"");

				if (!isJson) {
					log.debug(
							"BrowserViewUtil : getTargetScriptParams()#check6: before escaping newline : "
									+ contextString);
					// Unlike getTargetScript, single quotes are not escaped here and every line
					// break kind, CRLF included, becomes one \n.
					contextString = contextString.replaceAll("(\\r\\n|\\r|\\n)+",
							"\\\\n");

					log.debug(
							"BrowserViewUtil : getTargetScriptParams()#check6: after escaping newline : "
									+ contextString);
				}

				buf.append(contextString);

			}

		}

		return buf.toString();
	}

	/**
	 * JSON is judged by the outer brackets only; the content is not parsed.
	 */
	protected static boolean isJson(Object data) {
		boolean isJson = false;
		if (data == null) {
			return isJson;
		} else if (data instanceof JSONObject || data instanceof JSONArray) {
			isJson = true;
		} else {
			String contextString = null;
			if (data instanceof String) {
				contextString = (String) data;
			} else {
				contextString = data.toString();
			}
			isJson = (contextString.startsWith("{") &&
					contextString.endsWith("}")) ||
					(contextString.startsWith("[") &&
							contextString.endsWith("]"));
		}

		return isJson;
	}

	protected static String getStringData(Object data) {
		String cs = null;
		if (data == null) {
			return null;
		} else if (data instanceof byte[]) {
			cs = Base64.encodeToString((byte[]) data, Base64.NO_WRAP);
		} else if (data instanceof String) {
			cs = (String) data;
		} else {
			cs = data.toString();
		}
		return cs;
	}
}
