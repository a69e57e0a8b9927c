/*
 * Serves a data chooser that looks up one card by its exact number. getDataChooserResult picks a
 * SQL query from the card type and the user's access scope, runs it through getDataFromDB with the
 * entered value as the only bind parameter, maps each row onto a fixed set of output keys and
 * returns one page. getDataChooserResultSize returns the count stored by the last
 * getDataChooserResult call on the same instance, so it is meaningful only after that call. Type C
 * searches pm_idx_ko for completed orders, and type D searches pm_idx_d for cards with status
 * AKTUALNA.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.extension.P0050.P0050OUData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0050DCNumber {
    /**
     * The size of this instance's last result, kept per instance so that concurrent requests do not
     * overwrite each other's count.
     */
    private int liczbaWynikow;
    public static Logger log = Logger.getLogger(P0050DCNumber.class);
    /**
     * 
     * @param  nStartItem - numer pozycji od której pobieramy
     * @param  nLimit - ilość pozycji które pobieramy
     * @param  sOrderProperty - nazwa kolumny którą sortujemy
     * @param  sOrder - porzadek sortowania (ASC,DESC)
     * @param  mCriteria - warunki pobierania (nazwy zmiennych i ich wartości)
     * @param  mCustomKeys - dodatkowa mapa warunków
     */    
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		// wartosc przekazywana jako parametr zapytania SQL
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase();
		
		// Tested with indexOf, so any value containing "C" takes the C branch first (for example
		// "CD"), and a value with neither letter yields an empty result.
		String typKarty = mCriteria.get("aktualizacja_typ_karty");
		
		String userid = mCriteria.get("sTaskUserName");
		String zakladProdukcyjny = mCriteria.get("zaklad_produkcyjny");
		// zp is true only for a non-empty plant name, which guards the equalsIgnoreCase call below
		// against null.
		boolean zp = true;
		if (zakladProdukcyjny == null || zakladProdukcyjny.equals(""))
		{
			zp = false;
		}
		
		log.debug(mCriteria);
		log.debug(userid);
		log.debug(zakladProdukcyjny);
		
		// The role's logins are separated by ';'; the membership check below matches a whole login.
		String sListaUzytkownikowORoli=P0050OUData.getUsersForRole("marketing_KDC");

		Map<String, String> oneResult = null;
		
		
		if(typKarty.indexOf("C") != -1){
			String sQuery = "";
			
			// Three cases: the plant is KDC Pomorzanka (case-insensitive), or the user is in the
			// marketing_KDC role, which both use the plant-or-brand restricted query; otherwise no
			// plant or brand condition is applied.
			if(zp && zakladProdukcyjny.equalsIgnoreCase("KDC Pomorzanka")) {
				log.debug("dostep tylko do kart KDC");
				sQuery = "select distinct ko.numer_zlecenia as karta_c, " +
				"find_doc_num(ko.numer_zlecenia) as karta_d, " +
				"ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, " +
				"ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko " +
				" where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and ( ko.status like 'ZREALIZOWAN%') and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} else if(sListaUzytkownikowORoli!=null && userid!=null && !sListaUzytkownikowORoli.equals("") && (";" + sListaUzytkownikowORoli + ";").indexOf(";" + userid + ";")!=-1) {
				log.debug("dostep tylko do kart KDC");
				sQuery = "select distinct ko.numer_zlecenia as karta_c, " +
				"find_doc_num(ko.numer_zlecenia) as karta_d, " +
				"ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, " +
				"ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko " +
				" where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and ( ko.status like 'ZREALIZOWAN%') and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} else {
				log.debug("dostep do wszystkich kart");
				sQuery = "select distinct ko.numer_zlecenia as karta_c, " +
				"find_doc_num(ko.numer_zlecenia) as karta_d, " +
				"ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, " +
				"ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko " +
				" where  ( ko.status like 'ZREALIZOWAN%') and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} 
			// Uses the private overload that binds the entered value as the statement's single
			// parameter.
			List<HashMap<String,String>> list = getDataFromDB(sQuery, wpisanaWartosc);
			
			// The list is null when the query failed, because getDataFromDB returns null after
			// logging; no rows then leaves results empty.
			if ( (list != null)  && (list.size()>0) ) {
				log.debug("znaleziono " + list.size() + " wynikow");
				Iterator<HashMap<String,String>> iter= list.iterator();
				while (iter.hasNext()) {
					oneResult = new HashMap<String, String>();
					HashMap<String,String> tmap = iter.next();
					
					// The values are read by the SQL aliases, because getDataFromDB keys each row
					// by column label.
					oneResult.put("nr_ko", tmap.get("nr_ko"));
					oneResult.put("nr_aktualizacji", tmap.get("nr_aktualizacji"));
					oneResult.put("karta_c", tmap.get("karta_c"));
					oneResult.put("karta_d", tmap.get("karta_d"));
					oneResult.put("klient", tmap.get("klient"));
					oneResult.put("handlowiec", tmap.get("handlowiec"));
					oneResult.put("pelna_nazwa_produktu", tmap.get("pelna_nazwa_produktu"));
					oneResult.put("data_utworzenia", tmap.get("data_utworzenia"));
					
					results.add(oneResult);
				}
			}
		} else if(typKarty.indexOf("D") != -1) {
			String sQuery = "";
			
			if(zp && zakladProdukcyjny.equalsIgnoreCase("KDC Pomorzanka")) {
				log.debug("dostep tylko do kart KDC");
				sQuery = "select distinct aktualizacja as karta_c, " +
				"numer_zlecenia as karta_d, " +
				"klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, " +
				"numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d " +
				"where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and status_karty = 'AKTUALNA' and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} else if(sListaUzytkownikowORoli!=null && userid!=null && !sListaUzytkownikowORoli.equals("") && (";" + sListaUzytkownikowORoli + ";").indexOf(";" + userid + ";")!=-1) {
				log.debug("dostep tylko do kart KDC");
				sQuery = "select distinct aktualizacja as karta_c, " +
				"numer_zlecenia as karta_d, " +
				"klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, " +
				"numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d " +
				"where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and status_karty = 'AKTUALNA' and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} else {
				log.debug("dostep do wszystkich kart");
				sQuery = "select distinct aktualizacja as karta_c, " +
				"numer_zlecenia as karta_d, " +
				"klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, " +
				"numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d " +
				"where status_karty = 'AKTUALNA' and numer_zlecenia != '' " +
				"and numer_zlecenia = ?";
			} 
			List<HashMap<String,String>> list = getDataFromDB(sQuery, wpisanaWartosc);
			
			if ( (list != null)  && (list.size()>0) ) {
				log.debug("znaleziono " + list.size() + " wynikow");
				Iterator<HashMap<String,String>> iter= list.iterator();
				while (iter.hasNext()) {
					oneResult = new HashMap<String, String>();
					HashMap<String,String> tmap = iter.next();
					
					oneResult.put("nr_ko", tmap.get("nr_ko"));
					// The D query aliases its constant as nr_aktualizacji_kg, and it is renamed
					// here so both branches return the same keys.
					oneResult.put("nr_aktualizacji", tmap.get("nr_aktualizacji_kg"));
					oneResult.put("karta_c", tmap.get("karta_c"));
					oneResult.put("karta_d", tmap.get("karta_d"));
					oneResult.put("klient", tmap.get("klient"));
					oneResult.put("handlowiec", tmap.get("handlowiec"));
					oneResult.put("pelna_nazwa_produktu", tmap.get("pelna_nazwa_produktu"));
					oneResult.put("data_utworzenia", tmap.get("data_utworzenia"));
					
					results.add(oneResult);
				}
			}
		}
		
		// Stored before paging, so the size method reports the total count rather than the page
		// length.
		liczbaWynikow = results.size();
		
		// Paging clips the end to the list size: with 3 results, start 0 and limit 10 return items
		// 0 to 2, and start 2 with limit 1 returns item 2 only; a start greater than the size
		// makes subList throw IndexOutOfBoundsException.
		int nEndItem = nStartItem+nLimit;
		if(nEndItem >= results.size()) {
			nEndItem = results.size();
		}
		
		// subList returns a view backed by results, not a separate copy.
		return results.subList(nStartItem, nEndItem);
		}

    /**
     * 
     * @param  mCriteria - warunki pobierania (nazwy zmiennych i ich wartości)
     * @param  mCustomKeys - dodatkowa mapa warunków
     */    
    public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Ignores its arguments and returns the value left by the last getDataChooserResult call
		// on this instance, which is 0 before the first call.
		return liczbaWynikow;
	
		
    }

    /**
     * Opens a connection, binds sParam as parameter 1 and copies each row into a map from column
     * label to string value; it returns an empty list when no row matches and null after any
     * logged exception.
     */
    private static List<HashMap<String,String>> getDataFromDB(String sQuery, String sParam){
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<HashMap<String,String>> hResult=null;
		try{
			con = InternalDataBase.connect();
			log.info(sQuery);
			ps = con.prepareStatement(sQuery);
			ps.setString(1, sParam);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int nColumns = md.getColumnCount();
			hResult = new ArrayList<HashMap<String,String>>();
			while (rs.next()) {
				HashMap<String,String> row = new HashMap<String,String>();
				for (int i = 1; i <= nColumns; i++) {
					// getColumnLabel returns the SQL alias, for example karta_c, rather than the
					// underlying column name.
					row.put(md.getColumnLabel(i), rs.getString(i));
				}
				hResult.add(row);
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}finally{
			// The result set is closed before the statement, and the connection is released in a
			// separate try so that a close failure does not prevent its release.
			try{
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			}catch(SQLException e2){
				log.error(e2.getMessage(), e2);
			}
			try{
				InternalDataBase.distconnect(con);
			}catch(SQLException e1){
				log.error(e1.getMessage(), e1);
			}
		}
		return hResult;
    }

    /**
     * Runs a query with no bind parameters through InternalDataBase.executeQuery; it returns null
     * when an exception is logged and always releases the connection.
     */
    public static List<HashMap<String,String>> getDataFromDB(String sQuery){
		Connection con = null;
		List<HashMap<String,String>> hResult=null;
		try{		
			con = InternalDataBase.connect();
			log.info(sQuery);
			hResult = InternalDataBase.executeQuery(con, sQuery);
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}finally{
			try{
				InternalDataBase.distconnect(con);
			}catch(SQLException e1){
				log.error(e1.getMessage(), e1);
			}
		}
		return hResult;
    }
}
