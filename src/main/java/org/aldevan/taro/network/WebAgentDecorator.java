/*
 * Base for WebAgent wrappers: it holds the wrapped agent and a logger taken from the Taro
 * singleton, so subclasses can add behaviour around delegated calls.
 */
package org.aldevan.taro.network;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;

public abstract class WebAgentDecorator extends WebAgent {

    protected WebAgent mDecoratedWebAgent ;
    protected TaroLogger mTaroLogger;

    public WebAgentDecorator(WebAgent decoratedWebAgent){
        mTaroLogger = Taro.getInstance().getTaroLogger();
        this.mDecoratedWebAgent = decoratedWebAgent;
    }

}
