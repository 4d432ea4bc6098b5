/*
 * Lets code holding any web result ask whether the server rejected the access token; Response
 * implements it.
 */
package org.aldevan.taro.network;

/**
 * A result that can tell that the server no longer accepts the access token.
 */
public interface OAuth2SessionExpirable {

    boolean sessionExpired();
}
