/*
 * An IOException that also carries a numeric error code.
 */
package ext.cache;

import java.io.IOException;

public class CacheException extends IOException {
	public int errorCode;

	public CacheException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
