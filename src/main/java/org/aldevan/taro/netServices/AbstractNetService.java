/*
 * Base for the network services: keeps the logger taken from the application singleton and the web
 * agent, and can abort that agent's current connection.
 */
package org.aldevan.taro.netServices;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.network.WebAgent;

public abstract class AbstractNetService {
	
	protected final TaroLogger mTaroLogger;
	protected WebAgent mWebAgent;
	
	public AbstractNetService(WebAgent webAgent) {
		mTaroLogger = Taro.getInstance().getTaroLogger();
		mWebAgent = webAgent;
	}
	
	public void stopCurrentConnectionAttempt() {
		mWebAgent.stopConnectionIfPossible();
	}
}
