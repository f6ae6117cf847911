/*
 * Turns a spreadsheet cell into text according to its type, giving an empty string for a missing
 * or blank cell.
 */
package br.com.quabedex.app.features.util;

import org.apache.poi.ss.usermodel.Cell;

public class ExcellUtil {
	
	public static String getValueString(Cell cellN) {
	     
	     String valor = null;
	     
	     if(cellN == null){
	            valor ="";
	      }
	      else{
	      
	                switch (cellN.getCellType()) {
	                    case STRING: 
	                    	valor = cellN.getStringCellValue(); 
	                    	break;
	                    // Casting to long drops any fraction, so 3.7 becomes "3" and -2.5 becomes
	                    // "-2".
	                    case NUMERIC: valor = String.valueOf((long)cellN.getNumericCellValue());  
	                    	break;
	                    case BOOLEAN: valor = String.valueOf(cellN.getBooleanCellValue()); 
	                    	break;
	                    // Returns the formula text itself, such as SUM(A1:A3), not its computed
	                    // result.
	                    case FORMULA: valor = cellN.getCellFormula(); 
	                    	break;
	                    case BLANK: valor = ""; 
	                    	break;
	                    default: valor = cellN.toString(); 
	                    	break;
	                }    
	            
	           
	      }
	     
	     return valor;
	     
	}
	
	
	

}
