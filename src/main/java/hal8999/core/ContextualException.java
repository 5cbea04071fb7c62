/*
 * Builds each exception's message at construction through AppUtil.formatMessage; the constructors
 * differ only in which of context key, action, reason, cause and source they pass on.
 */
package hal8999.core;

import java.io.File;

/**
 *	Exception whose message is built from a context key, further details, an optional cause and an optional file.
 */
public final class ContextualException extends Exception {
	/* ----------------------------------------------------------------- */

	public ContextualException(Exception cause, File source) {
		// The only constructor without a context key, and the only one that does not pass the
		// leading 0 the other overloads use.
		super(AppUtil.formatMessage(cause, source));
	}

	/* ----------------------------------------------------------------- */

	public ContextualException(String contextKey, String action, String reason) {
		super(AppUtil.formatMessage(0, contextKey, action, reason));
	}

	public ContextualException(String contextKey, String action, String reason, File source) {
		super(AppUtil.formatMessage(0, contextKey, action, reason, source));
	}

	/* ----------------------------------------------------------------- */

	public ContextualException(String contextKey, String action, File source) {
		super(AppUtil.formatMessage(0, contextKey, action, source));
	}

	public ContextualException(String contextKey, String action) {
		super(AppUtil.formatMessage(0, contextKey, action));
	}

	/* ----------------------------------------------------------------- */

	public ContextualException(String contextKey, Exception cause, String source) {
		// The source may be a String or a File; each is passed to a different formatMessage
		// overload.
		super(AppUtil.formatMessage(0, contextKey, cause, source));
	}

	public ContextualException(String contextKey, Exception cause, File source) {
		super(AppUtil.formatMessage(0, contextKey, cause, source));
	}

	public ContextualException(String contextKey, Exception cause) {
		super(AppUtil.formatMessage(0, contextKey, cause));
	}

	/* ----------------------------------------------------------------- */
}
