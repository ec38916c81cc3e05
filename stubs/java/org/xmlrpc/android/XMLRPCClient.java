// Stand-in for the Android XML-RPC client library, which no registry serves: the members the app
// calls, handing the calls on to Apache XML-RPC's client.
package org.xmlrpc.android;

import java.net.URI;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
	private final XmlRpcClient mClient = new XmlRpcClient();

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(uri.toURL());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		mClient.setConfig(config);
	}

	public Object call(String method, Object[] params) throws XMLRPCException {
		try {
			return mClient.execute(method, params);
		} catch (Exception e) {
			throw new XMLRPCException(e);
		}
	}

	/**
	 * Each call opens and closes its own connection, so there is nothing left open.
	 */
	public void closeAllConnection() {
	}
}
