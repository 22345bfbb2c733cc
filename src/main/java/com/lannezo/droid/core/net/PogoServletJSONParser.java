/*
 * Reads and builds the JSON wrapper used by servlet messages: an object whose "pogoRootList" array
 * holds, in its first element, a named entry that is either one object or an array of objects.
 * getArray and getJSONObject unwrap this wrapper, and getPogoJSONObject builds it. getHashtable
 * turns a separate layout of entries holding string pairs into a map.
 */
package com.lannezo.droid.core.net;

import com.lannezo.droid.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recebe JSON e retorna objeto JSON
 */
public class PogoServletJSONParser {
	
	/**
	 * Retorna Objeto JSON a partir do json String
	 * @param json
	 * @param rootName
	 * @return
	 * @throws org.json.JSONException
	 */
	public static JSONObject getJSONObject(String json, String rootName) throws JSONException
	{
		// Returns only the first unwrapped object, or null when json is null or the list is empty.
		ArrayList<JSONObject> list = getArray(json, rootName);
		if(list != null && list.size() > 0)
			return list.get(0);
		return null;
	}

	/**
	 * Retorna ArrayList de JSON
	 * @param json
	 * @param rootName
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<JSONObject> getArray(String json, String rootName) throws JSONException
	{
		if(json == null)
			return null;
		
		ArrayList<JSONObject> jsonMessageList = new ArrayList<JSONObject>();
		
		JSONObject jsonObject = new JSONObject(json);
		// Throws JSONException when "pogoRootList" is missing. Only element 0 is read, and an
		// empty array yields an empty list.
		JSONArray jsonArray = jsonObject.getJSONArray("pogoRootList");
		
		jsonObject = jsonArray.optJSONObject(0);
		if (jsonObject != null) {
		    JSONArray jsonMessageArray = jsonObject.optJSONArray(rootName);
		    if (jsonMessageArray != null) {
		        for (int i = 0; i < jsonMessageArray.length(); i++) {
		            jsonMessageList.add(jsonMessageArray.getJSONObject(i));
		        }
		    } else {
		        // A single object under rootName becomes a one-item list; if rootName is absent,
		        // this throws JSONException.
		        jsonMessageList.add(jsonObject.getJSONObject(rootName));
		    }
		}
		
		return jsonMessageList;
	}
	
	/**
	 * Cria Objeto JSON
	 * @param jsonObject
	 * @param rootName
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject getPogoJSONObject(JSONObject jsonObject, String rootName) throws JSONException
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		list.add(jsonObject);
		return getPogoJSONObject(list, rootName);
	}
	
	
	/**
	 * Cria Objeto JSON
	 * @param jsonObjects
	 * @param rootName
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject getPogoJSONObject(ArrayList<JSONObject> jsonObjects, String rootName) throws JSONException
	{
		if(jsonObjects == null)
			return null;
		
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonEnvelope = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// One object is stored bare, and any other count, including zero, is stored as an array.
		// getArray accepts both forms, so three objects built here unwrap back to three.
		if (jsonObjects.size() == 1) {
	        jsonEnvelope.put(rootName, jsonObjects.get(0));
		} else {
		    jsonEnvelope.put(rootName, new JSONArray(jsonObjects));
		}

		jsonArray.put(0, jsonEnvelope);
		jsonObject.put("pogoRootList", jsonArray);
		
		return jsonObject;
	}

    /**
     * Converte as entradas JSON em Hashtable
     * @param jsonEntries
     * @return
     * @throws JSONException 
     */
    public static Hashtable<String, String> getHashtable(String jsonEntries) throws JSONException
    {
        Hashtable<String, String> dicionario = new Hashtable<String, String>();

        if (!Utils.stringIsNullOrEmpty(jsonEntries))
        {
            String json = jsonEntries;

            JSONArray jsonArray = new JSONArray(json);
            JSONObject jsonObjectWrapper = jsonArray.getJSONObject(0);

            // Accepts "entry" as an array or as a single object; with neither, the loop runs zero
            // times and the map stays empty.
            JSONArray listEntries = jsonObjectWrapper.optJSONArray("entry");
            if (listEntries == null)
            {
                listEntries = new JSONArray();
                JSONObject entry = jsonObjectWrapper.optJSONObject("entry");
                if (entry != null)
                {
                    listEntries.put(entry);
                }
            }

            for (int i = 0; i < listEntries.length(); i++)
            {
                JSONObject element = listEntries.getJSONObject(i);
                // Each entry holds "string" as a pair, with the key at index 0 and the value at
                // index 1; a repeated key keeps the later value.
                JSONArray item = element.getJSONArray("string");

                String key = item.getString(0);
                String val = item.getString(1);
                dicionario.put(key, val);
            }
        }

        return dicionario;

    }
}
