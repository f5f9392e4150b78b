/*
 * Wraps a fastjson JSONObject root for reading and building JSON, plus static helpers that parse
 * or serialize strings. Readers take a key chain: resolve walks every key except the last through
 * nested objects, returns the object that should hold the last key, and stores that key in
 * lastKey. The getters call resolve once to test the path and again to read from it, and each call
 * sets lastKey to the same final key. Parse failures and missing paths end in null or the caller's
 * default. Writers such as put, putPath and remove create an empty root when none exists.
 */
package app.frame;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class JsonWrapper
{
	public JSONObject root;
	/**
	 * Set only by resolve, to the final key of the last chain that reached its parent object. A
	 * later lookup that fails midway leaves the old value in place.
	 */
	public String lastKey;

	public JsonWrapper setRoot(JSONObject root) {
		this.root = root;
		return this;
	}

	public JsonWrapper() {}

	public JsonWrapper(JSONObject root) {
		this.root = root;
	}

	public JsonWrapper parseBytes(byte[] data) {
		// new String(byte[]) decodes with the platform default charset.
		return parse(new String(data));
	}

	public JsonWrapper parse(String str) {
		try {
			// On bad input root becomes null, so every getter on this wrapper returns null or its
			// default until parse, setRoot, reset or put supplies a root.
			root = JSON.parseObject(str);
		} catch (Exception e) {
			e.printStackTrace();
			root = null;
		}
		return this;
	}

	/**
	 * 查找 {@link JSONObject} 实例（根据传入的键链）
	 *
	 * @param keyChain 一个或以上的键，多个键的话表示对象嵌套结构
	 */
	public JSONObject getObject(String... keyChain) {
		// The chain names the object itself, so getObject("a", "b") returns root.a.b.
		return resolve(keyChain) == null || lastKey == null ? null : resolve(keyChain).getJSONObject(lastKey);
	}

	// 从指定的 JSON 字符串中将一个对象映射成 JavaBean
	public static <T> T fromJson(String jString, Class<T> type) {
		// A null or empty string returns null without calling the parser.
		if(TextUtils.isEmpty(jString)) {
			return null;
		}
		try {
			return JSON.parseObject(jString, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 查找 JavaBean 对象（根据传入的键链）
	 *
	 * @param type     JavaBean 类型
	 * @param keyChain 一个或以上的键，多个键的话表示对象嵌套结构
	 */
	public <T> T getBean(Class<T> type, String... keyChain) {
		if (resolve(keyChain) == null || lastKey == null) {
			return null;
		}
		try {
			// The field is taken in its string form and parsed again into type; a missing path or
			// a parse failure returns null.
			return JSON.parseObject(resolve(keyChain).getString(lastKey), type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 查找数组对象（根据传入的键链，以对象类型的形式返回）
	 *
	 * @param type     数组单元的类型
	 * @param keyChain 一个或以上的键，多个键的话表示对象嵌套结构
	 */
	public <T> ArrayList<T> getList(Class<T> type, String... keyChain) {
		// The array is taken as the field's string form and parsed into elements of type. A
		// missing field or a parse failure returns null.
		String value = getString(keyChain);
		if (value != null) {
			try {
				return (ArrayList<T>)JSON.parseArray(value, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	// parse a string to a list's object by type
	public static <T> ArrayList<T> parseList(String jString, Class<T> type) {
		if(TextUtils.isEmpty(jString)) {
			return null;
		}
		ArrayList<T> result = null;
		try {
			result = (ArrayList<T>)JSON.parseArray(jString, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONArray parseArray(String jString) {
		if(TextUtils.isEmpty(jString)) {
			return null;
		}
		JSONArray result = null;
		try {
			result = JSON.parseArray(jString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public JSONArray getArray(String key) {
		JSONArray array = null;
		try {
			// A null root throws inside the try and is caught, so the result is null, the same as
			// for a missing key.
			array = root.getJSONArray(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * 查找目标 {@link JSONObject} 和字段
	 *
	 * @param keyChain 一个或以上的键，多个键的话表示对象嵌套结构
	 */
	public JSONObject resolve(String... keyChain) {
		if (root == null) {
			return null;
		}
		JSONObject parent = root;
		// 总键数
		int left = keyChain.length;
		// With the chain ("a", "b", "c"), left drops to 2 and then 1 while parent steps to root.a
		// and then root.a.b. At "c" left reaches 0, so lastKey becomes "c" and root.a.b is
		// returned; a single key returns root itself.
		for (String key : keyChain) {
			// 如果已经是最后一个键，则表明目标在父结构中
			if (--left == 0) {
				// 记住最后一个键名
				lastKey = key;
				return parent;
			}
			// 如果不是最后一个键，则锁定上一级目标对象，深入到子结构中
			parent = parent.getJSONObject(key);
			// 发现结构不存在，目标不存在
			if (parent == null) {
				return null;
			}
		}
		// Reached only for an empty chain, which returns null and leaves lastKey untouched.
		return null;
	}

	// 便捷地从本对象中取得一个字段的值
	// 错误时可通过打印错误消息查看具体错误
	public String getString(String... keyChain) {
		return resolve(keyChain) == null || lastKey == null ? null : resolve(keyChain).getString(lastKey);
	}

	// 默认值可保证不发生错误，错误的情况可通过比较结果和默认值作出判断
	public boolean getBoolean(boolean defaultVal, String... keyChain) {
		if (resolve(keyChain) == null || lastKey == null) {
			return defaultVal;
		}
		// A missing field or a null value falls back to defaultVal, as in the int, long and double
		// getters below.
		Boolean val = resolve(keyChain).getBoolean(lastKey);
		return val != null ? val : defaultVal;
	}
	// 同布尔型
	public int getInt(int defaultVal, String... keyChain) {
		if (resolve(keyChain) == null || lastKey == null) {
			return defaultVal;
		}
		Integer val = resolve(keyChain).getInteger(lastKey);
		return val != null ? val : defaultVal;
	}
	// 同布尔型
	public long getLong(long defaultVal, String... keyChain) {
		if (resolve(keyChain) == null || lastKey == null) {
			return defaultVal;
		}
		Long val = resolve(keyChain).getLong(lastKey);
		return val != null ? val : defaultVal;
	}
	// 同布尔型
	public double getDouble(double defaultVal, String... keyChain) {
		if (resolve(keyChain) == null || lastKey == null) {
			return defaultVal;
		}
		Double val = resolve(keyChain).getDouble(lastKey);
		return val != null ? val : defaultVal;
	}

	public static String extractString(String jString, String key) {
		if(TextUtils.isEmpty(jString)) {
			return null;
		}
		String result = null;
		try {
			JSONObject root = JSON.parseObject(jString);
			if(root != null) {
				result = root.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int extractInt(String jString, String key, int defValue) {
		if(TextUtils.isEmpty(jString)) {
			return defValue;
		}
		int result = defValue;
		try {
			JSONObject root = JSON.parseObject(jString);
			if(root != null) {
				// A missing key makes getInteger return null, and unboxing that null throws; the
				// catch then leaves result at defValue.
				result = root.getInteger(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long extractLong(String jString, String key, long defValue) {
		if(TextUtils.isEmpty(jString)) {
			return defValue;
		}
		long result = defValue;
		try {
			JSONObject root = JSON.parseObject(jString);
			if(root != null) {
				// As in extractInt, a missing key ends in the catch with defValue kept.
				result = root.getLong(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// json 序列化
	public static String toJsonString(Object value) {
		if(value == null) {
			return null;
		}
		try {
			// JSON instances already render themselves as JSON text, so they skip the serializer.
			// Any failure returns null without printing a stack trace.
			if (value instanceof JSON) {
				return value.toString();
			}
			return JSON.toJSONString(value);
		} catch (Exception e) {
			return null;
		}
	}

	// 在本对象中放入一个字段的值（如果本对象的 root 实例不存在则先创建）
	public JsonWrapper put(String key, Object value) {
		if (root == null) {
			root = new JSONObject();
		}
		root.put(key, value);
		return this;
	}

	/**
	 * 将新值放到本对象中特定位置
	 *
	 * @param value    - 新值
	 * @param keyChain - 多段键，如果中途层级断裂或缺失则自动补齐
	 */
	public JsonWrapper putPath(Object value, String... keyChain) {
		if (root == null) {
			root = new JSONObject();
		}
		JSONObject parent = root;
		// Needs at least one key, because the last index is read after the loop; an empty chain
		// throws ArrayIndexOutOfBoundsException. For putPath(1, "a", "b") on an empty wrapper, the
		// loop creates root.a, giving {"a":{"b":1}}.
		for (int i = 0; i < keyChain.length - 1; i++) {
			String key = keyChain[i];
			JSONObject child = parent.getJSONObject(key);
			if (child == null) {
				child = new JSONObject();
				parent.put(key, child);
			}
			parent = child;
		}
		parent.put(keyChain[keyChain.length - 1], value);
		return this;
	}

	// 本对象中移除一个字段
	public JsonWrapper remove(String key) {
		if (root == null) {
			// Even removal creates an empty root, so toString afterwards yields "{}" instead of
			// null.
			root = new JSONObject();
		}
		root.remove(key);
		return this;
	}

	// 摧毁内部对象，并重新初始化
	public JsonWrapper reset() {
		// Replaces the root rather than clearing it, so any holder of the old JSONObject keeps its
		// contents.
		root = new JSONObject();
		return this;
	}

	@Override
	public String toString() {
		// A null root gives null, not "{}".
		return toJsonString(root);
	}

	/**
	 * 构建一个 JSON 对象
	 *
	 * @return JSONObject
	 */
	public static JSONObject buildObject(String key, Object... args) {
		JSONObject obj = new JSONObject();
		// After the first key, arguments alternate between value and key, so buildObject("a", 1,
		// "b", 2) gives {"a":1,"b":2}. A non-String where a key is expected stops the loop, so
		// buildObject("a", 1, 2, "c", 3) gives {"a":1}. A trailing key without a value is dropped.
		for (Object arg : args) {
			if (key != null) {
				obj.put(key, arg);
				key = null;
			} else if (arg != null && arg instanceof String) {
				key = (String)arg;
			} else {
				break;
			}
		}
		return obj;
	}

	// 按参数顺序构建一个数组(JsonArray)返回
	public static JSONArray buildArray(Object... args) {
		JSONArray arr = new JSONArray();
		for (Object arg : args) {
			// Elements are added in argument order, nulls included.
			arr.add(arg);
		}
		return arr;
	}
}
