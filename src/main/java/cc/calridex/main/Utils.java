/*
 * String helpers that turn numeric sensor readings into dot-decimal text with at least two
 * decimals, leaving non-numeric text unchanged.
 */
package cc.calridex.main;

public class Utils {

   /**
    * Accepts either decimal separator by trying both replacements. A null input makes both
    * attempts throw, and the result is false.
    */
   public static boolean isFloat(String val) {
       boolean result = false;
       
       try {
           Float.parseFloat(val.replace(",", "."));
           result = true;
       } catch (Exception e) {
           try {
               Float.parseFloat(val.replace(".", ","));
               result = true;
           } catch (Exception ex) {
               
           }
       }

       return result;
   }
   
   /**
    * "0" and "1" are kept as-is so binary states are not turned into "0.00" or "1.00".
    */
   public static String f0(String value) {
       if(value.equals("0") || value.equals("1")) {
           return value;
       }
       
       return f(value);
   }
   
   public static String f(String value) {
       if(!isFloat(value)) {
           return value;
       }
       
       String elValue = value.replace(",", ".");
       
       // pad to two decimal places
       int decPos = elValue.indexOf(".");
       // Examples: "5" becomes "5.00", "3,1" becomes "3.10", "7." becomes "7.00"; "2.345" already
       // has more than one decimal and is returned unchanged.
       if(decPos == -1) {
           elValue += ".00";
       } else if(decPos == elValue.length()-2) {
           elValue += "0";
       } else if(decPos == elValue.length()-1) {
           elValue += "00";
       }
       
       return elValue;
   }

}
