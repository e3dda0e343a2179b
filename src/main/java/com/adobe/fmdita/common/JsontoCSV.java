package com.adobe.fmdita.common;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JsontoCSV.
 */
public class JsontoCSV
{

     /** The columnseperator. */
     static public String COLUMNSEPERATOR = ","; 

     /**
     * Convertto csv.
     *
     * @param jsonarray the jsonarray
     * @return the string
     */
    public static String ConverttoCSV(JSONArray jsonarray)
     {
          StringBuilder result = new StringBuilder();
          JSONArray names = null;
          String compiledStr = null;
          for(int i =0; i < jsonarray.length();i++)
          {
               try
               {
                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                    // The header row is written only once, from the keys of the first object that
                    // has any; elements before it give no row.
                    if (names == null) 
                    {
                         names = jsonObject.names();
                         if (names == null)
                              continue;
                         AddColumn(names, result);
                    }     

                    // Values are taken in the order of the first object's names, so later objects
                    // only fill the header's columns; any extra key is dropped and a missing one
                    // comes out as an empty cell.
                    JSONArray values  = jsonObject.toJSONArray(names);
                    AddColumn(values,result);

               }
               catch(JSONException e)
               {                    
                    
               }          
          }
          
          compiledStr = result.toString();
          
          return compiledStr; 
     }

     /**
     * Adds the column.
     *
     * @param jsonarray the jsonarray
     * @param stringBuilder the string builder
     */
    private static void AddColumn(JSONArray jsonarray,StringBuilder stringBuilder) {
          String nextEntry = " ";
          for(int j =0; j < jsonarray.length();j++)
          {
               try{
                    jsonarray.join(",");
                    Object value = jsonarray.opt(j);
                    Class<?extends Object> objclass = value == null ? Object.class : value.getClass();
                    if(objclass.equals(JSONArray.class))
                    {
                         JSONArray arr = jsonarray.getJSONArray(j);
                         String join = arr.join(" ");
                         // Commas inside a nested array become semicolons so the array stays in
                         // one CSV cell; plain values are quoted instead, as CSV escapes them.
                         nextEntry = join.replace(",", ";");
                    }
                    else if(objclass.equals(Integer.class))
                    {
                         nextEntry = Integer.toString(jsonarray.getInt(j), 10);
                    }
                    else
                    {
                         nextEntry = StringEscapeUtils.escapeCsv(jsonarray.optString(j));
                    }
                    stringBuilder.append(nextEntry);            
                    // Every cell, the last included, is followed by the separator, so each row
                    // ends in a trailing comma before the line break.
                    stringBuilder.append(COLUMNSEPERATOR);     
               } 
               catch(JSONException e)
               {                    

               }          
          }
          stringBuilder.append(System.lineSeparator());
     }
}
