/*
 * Reports a bad client request as HTTP 400, with an error type and message chosen by the caller,
 * optional detail lines, and a fixed remedy text asking the user to change the values and try
 * again.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimBadRequestException extends MimException {

   private static final long serialVersionUID = 8428664541722559761L;
   
   public MimBadRequestException(MimErrorType errorType, String message, List<String> details) {
      super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy(), details);
   }
   
   public MimBadRequestException(MimErrorType errorType, String message) {
       super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy());
    }
   
   private static String getDefaultRemedy() {
       return Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");
    }

}
