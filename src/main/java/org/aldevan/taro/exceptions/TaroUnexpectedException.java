/*
 * Wraps failures outside the business model into a ResponseError that holds one Error, or into a
 * ResponseError passed in directly, and logs its content on creation. Constructors that take an
 * exception also write its stack trace to a file, then map it to an Error. IOExceptions are mapped
 * by type, and WebOperationExceptions by the class at the top of their stack and by their cause.
 * Any other exception becomes the unknown error. The static factories and the Error-only
 * constructor skip the stack-trace file.
 */
package org.aldevan.taro.exceptions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.SimpleWebAgent;

/**
 * Exception that is not part of taro business model
 */
public class TaroUnexpectedException extends TaroException{

    private ResponseError responseError;
    private static final String TAG = TaroUnexpectedException.class.getSimpleName();

    public TaroUnexpectedException(WebOperationException ex){
        // Java picks the constructor from the argument's declared type, so an IOException held in
        // an Exception variable goes to the generic constructor and becomes an unknown error.
        this(ex, createWebOperationError(ex));
    }

    public TaroUnexpectedException(IOException ex){
        this(ex, createIOExceptionError(ex));
    }

    public TaroUnexpectedException(Exception ex){
        this(ex, Error.createTaroUnknownError());
    }

    public TaroUnexpectedException(Exception ex, Error error){
        Taro.getInstance().writeStackTraceToFile(ex);
        initResponseError(error);
    }

    public TaroUnexpectedException(Error error){
        initResponseError(error);
    }

    public TaroUnexpectedException(ResponseError responseError){
        this.responseError = responseError;
        Taro.getInstance().getTaroLogger().logErrorContent(TAG, responseError);
    }

    private void initResponseError(Error error){
        List<Error> errorList = new ArrayList<>();
        errorList.add(error);
        responseError = new ResponseError(errorList);
        Taro.getInstance().getTaroLogger().logErrorContent(TAG, responseError);
    }

    public ResponseError getResponseError() {
        return responseError;
    }

    public static TaroUnexpectedException createNoInternetConnectionException() {
        return new TaroUnexpectedException(Error.createNoInternetConnectionError());
    }

    public static TaroUnexpectedException createSalesForceUnexpectedException() {
        return new TaroUnexpectedException(Error.createSalesForceUnexpectedException());
    }

    private static Error createIOExceptionError(IOException ex){
        // UnknownHostException maps to the syncing variant of the unknown-host error. SSLException
        // and its subclasses map to the SSL error, and every other IOException maps to the generic
        // IO error.
        return  ex instanceof UnknownHostException ?
                Error.createTaroUnknownHostErrorWhileSyncing() :
                (ex instanceof SSLException ? Error.createTaroSSLError() :
                        Error.createTaroIOError());
    }

    private static Error createWebOperationError(WebOperationException ex){
        // Only exceptions raised directly in UrlServerValidatorAsyncTask get login-specific
        // errors. For example, a ConnectException cause gives the URL verification error, while
        // other causes from that class fall through to the checks below.
        if(isExceptionThrownByClass(ex, UrlServerValidatorAsyncTask.class.getName())){
            if(ex.getCause() instanceof ConnectException ||
                    ex.getCause() instanceof SocketTimeoutException){
                return Error.createTaroUrlVerificationError();
            }else if(ex.getCause() instanceof UnknownHostException){
                return Error.createTaroUnknownHostErrorWhileLoggingIn();
            }
        }
        if(isExceptionThrownByClass(ex, SimpleWebAgent.class.getName())
                && ex.getCause() instanceof UnknownHostException){
            return Error.createTaroUnknownHostErrorWhileSyncing();
        }
        // Recurses into a nested WebOperationException; each level is matched against its own top
        // stack frame.
        if(ex.getCause() instanceof WebOperationException){
            return createWebOperationError((WebOperationException)ex.getCause());
        }
        if(ex.getCause() instanceof IOException){
            // An IOException cause from any other class is mapped by type, so an
            // UnknownHostException here also gives the syncing error.
            return createIOExceptionError((IOException)ex.getCause());
        }

        return Error.createTaroUnknownError();
    }

    private static boolean isExceptionThrownByClass(Exception ex, String className){
        // Only the top frame's class name is compared, and an empty stack trace gives false. Code
        // in a nested class reports a name containing "$", so it does not match the outer class
        // name.
        return  ex.getStackTrace().length > 0 && className.equals(ex.getStackTrace()[0].getClassName());
    }
}
