/*
 * Stand-in for the image library cn.trinea.android.common, which no registry serves: written from
 * the app's calls (DataApplication), not from the library.
 */
package cn.trinea.android.common.entity;

/**
 * Why an image could not be had: the kind of failure and the exception behind it.
 */
public class FailedReason {

	public enum FailedType {
		/** the download or the cache file failed */
		ERROR_IO,
		/** anything else, such as a malformed URL */
		ERROR_UNKNOWN
	}

	private final FailedType failedType;
	private final Throwable cause;

	public FailedReason(FailedType failedType, Throwable cause) {
		this.failedType = failedType;
		this.cause = cause;
	}

	public FailedType getFailedType() {
		return failedType;
	}

	public Throwable getCause() {
		return cause;
	}
}
