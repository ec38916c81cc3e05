// Stand-in for the Android XML-RPC client library's exception, which no registry serves.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
