/*
 * Logs at error level, with the exception, each failure that a java.beans encoder or decoder
 * reports to this listener instead of throwing.
 */
package cz.drabevex.sso.server.resources;

import java.beans.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoExceptionListener implements ExceptionListener {
    
    private static final Logger log =  LoggerFactory.getLogger(UserInfoExceptionListener.class);
    
    public UserInfoExceptionListener() {
            
    }
    
    @Override
    public void exceptionThrown(Exception e) {
        log.error("serialization error", e);
    }

   

}
