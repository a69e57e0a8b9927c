package com.talrarex.util.extension.P0050.pko;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static chooser that always offers the two card types C and D, each with an empty "aktualizacja".
 */
public class P0050DCType {
    private static int liczbaWynikow;
    public static Logger log = Logger.getLogger(P0050DCType.class);
    /**
     * 
     * @param  nStartItem - numer pozycji od której pobieramy
     * @param  nLimit - ilość pozycji które pobieramy
     * @param  sOrderProperty - nazwa kolumny którą sortujemy
     * @param  sOrder - porzadek sortowania (ASC,DESC)
     * @param  mCriteria - warunki pobierania (nazwy zmiennych i ich wartości)
     * @param  mCustomKeys - dodatkowa mapa warunków
     */    
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		Map<String, String> oneResult = null;
		
    	oneResult = new HashMap<String, String>();
    	oneResult.put("aktualizacja_typ_karty", "C");
    	oneResult.put("aktualizacja", "");
    	results.add(oneResult);
    	
    	oneResult = new HashMap<String, String>();
    	oneResult.put("aktualizacja_typ_karty", "D");
    	oneResult.put("aktualizacja", "");
    	results.add(oneResult);
		
		liczbaWynikow = results.size();
		
		// Example: start 1, limit 10 gives end 2 and returns only the D entry.
		int nEndItem = nStartItem+nLimit;
		if(nEndItem >= results.size()) {
			nEndItem = results.size();
		}
		
		return results.subList(nStartItem, nEndItem);
		}

    /**
     * 
     * @param  mCriteria - warunki pobierania (nazwy zmiennych i ich wartości)
     * @param  mCustomKeys - dodatkowa mapa warunków
     */    
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    	// Returns 2 once getDataChooserResult has run and 0 before that.
    	return liczbaWynikow;

    }
}
