package com.dalvefen.dataio;

/*
 * An exception thrown when a 2D3D conversion fails.
 */
public class Convert2D3DException extends Exception {

   /*
    * Creates a new exception with a message.
    * @param message Exception message.
    */
   public Convert2D3DException(String message) {
      super(message);
   }

   /*
    * Creates a new nested exception.
    * @param cause Nested exception.
    */
   public Convert2D3DException(Throwable cause) {
      // The message becomes the cause's toString(), so callers see the underlying failure text.
      super(cause);
   }

}
