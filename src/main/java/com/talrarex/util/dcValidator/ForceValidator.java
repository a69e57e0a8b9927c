/*
 * Checks a data chooser value by loading its handler class reflectively and either handing the
 * check to the handler's validateResults method or fetching every row through getDataChooserResult
 * and matching them here. validate picks the path, logs the time taken and turns any uncaught
 * exception into false. Both paths first add the value to the shared criteria map, and a
 * successful default-path check stores the fetched rows in DataChooserCache.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ForceValidator implements DCValidator {
	
	DataChooserToValidate dctv;
	private static Logger log = Logger.getLogger(ForceValidator.class);
	/**
	 * Set only on failure paths and never cleared, so after a later success it still holds an
	 * earlier error.
	 */
	private DcValidationError validationError;

	
	public ForceValidator(DataChooserToValidate dctv) {
		this.dctv = dctv;
	}
	
	
	/*
	 * @see com.talrarex.util.dcValidator.DCValidator#validate()
	 */
	public boolean validate() {
		try{
			log.debug("Rozpoczynam force walidacje DC: "+this.dctv.getName());
			
			long start = System.currentTimeMillis();
			
			PlusClassLoader loader = new PlusClassLoader();
			boolean check = false;
			// An empty value passes at once without loading the handler class.
			if (!dctv.getValue().equals("")) {
				try {
					/* Jesli jest implementowana metoda validateResults przekazujemy sterowanie do niej*/
					Set<String> metodNames = loader.getClassMethodNames(dctv.getServlet(), false);
					// A handler that declares validateResults takes precedence over the row
					// matching done in this class.
					if(metodNames.contains("validateResults")){
						check = validateUsingInterfaceMethod();
					} else {
						check = validateUsingDefaultMethod();
					}
				} 
				catch (ClassNotFoundException e) 
				{
					//Niestety nie udalo nam sie poprawnie zwalidowac danych DC
					log.error("Nie znaleziono klasy odpowiedzialnej za obsługę DataChoosera",e);
					// check stays false here, so the result is false with an error that carries
					// only the chooser name.
					validationError = new DcValidationError(dctv.getName());
				}
			} else {
				check = true;
			}
			
			long stop = System.currentTimeMillis();
			log.debug("Zwalidowano. Wynik: "+check);
			log.debug("Czas walidacji "+dctv.getName()+" "+((double)(stop-start))/1000+"s");
			
			return check;
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			// Other exceptions give false without setting validationError.
			return false;
		}
	}
	
	/**
	 * Metoda realizuje pobieranie i walidację danych przy użyciu domyslnej metody
	 */
	@SuppressWarnings("unchecked")
	private boolean validateUsingDefaultMethod(){
		log.debug("Waliduje: "+dctv.name+" przy użyciu domyślnej metody");
		
		PlusClassLoader loader = new PlusClassLoader();
		// Passes the value being checked to the handler under the query parameter key, so it can
		// filter its rows.
		dctv.criteria.put("GetDataChooserContentServlet_parameter_query", dctv.value);

		/* wywołujemy metodę */
		Object[] oMethodArgs = {	
				0, 
				Integer.MAX_VALUE, 
				"",
				"",
				dctv.criteria,
				dctv.customKeys 
		};
		
		
		// The types must match the handler's signature exactly for the reflective lookup; offset 0
		// and Integer.MAX_VALUE ask for every row.
		Class<?> [] cMethodArgs = {
				int.class, 
				int.class, 
				String.class, 
				String.class, 
				Map.class,
				Map.class
		};
		
		
		List<Map<String,String>> records = (List<Map<String,String>>) loader.executeClassMethod(dctv.servlet, "getDataChooserResult", oMethodArgs, cMethodArgs);

		// Spawdzamy czy cokolwiek zwrocily
		try{
			boolean result = false;
			boolean found = false;
			if(records != null){
				TOP:
					for (Iterator<Map<String,String>> it = records.iterator(); it.hasNext();) {
						Map<String,String> elResult = it.next();
						// Only the first row whose root column equals the value after trimming is
						// checked; a row missing that column throws and is caught below.
						if (elResult.get(dctv.rootMapping).trim().equals(dctv.value.trim())) {
							found = true;
							result = true;
							
							for (Map.Entry<String, Mapping> entry: dctv.getMappings().entrySet()) {
								Mapping m = entry.getValue();
								// A mapping is compared when it has a value or the row has its
								// column, so an absent column compares as an empty string.
								if(!m.getValue().equals("") || elResult.get(m.getMappingId()) != null) {
									String value = m.getValue().trim();
									String commaValue = value.replace('.', ',');
									String mapValue = elResult.get(m.getMappingId()) == null ? "" : elResult.get(m.getMappingId()).trim();
									// The dot-to-comma copy lets "1.5" match a row value of "1,5".
									if (!value.equals(mapValue) && !commaValue.equals(mapValue)) {
										//Wartość z mapowania nie zgadza się z wartością zmiennej
										validationError = new DcValidationError(dctv.getName(), m.getMappedEl());
										result = false;
										// Leaves both loops with result false on the first
										// mismatch.
										break TOP;
									}
								}
							}
							break;
						}
					}
			}
			// Brak rekordu pasującego do walidowanej wartości
			if (!found) {
				validationError = new DcValidationError(dctv.getName());
			}
			if (result) {
				// Caches the rows under name, activity, criteria and keys only after a full match.
				DataChooserCache.get().put(dctv.name, dctv.getActivityId(), dctv.getCriteria(), dctv.getCustomKeys(), records);
				return true;
			}
		} catch(NullPointerException e) {
			log.error("Wystapil blad podczas walidacji DC ( Najprawdopodobniej nie zostal zwrocony mapping przez servlet kliencki )", e);
			return false;
		}

		return false;
	}
	
	
	/**
	 * Metoda realizuje pobieranie i walidację danych przy użyciu implementacji metody validateResults w kodzie klienta
	 */
	private boolean validateUsingInterfaceMethod(){
		log.debug("Waliduje: "+dctv.name+" przy użyciu metody validateResults");
		PlusClassLoader loader = new PlusClassLoader();
		dctv.criteria.put("GetDataChooserContentServlet_parameter_query", this.dctv.value);
		/* wywołujemy metodę */
		Object[] oMethodArgs = {	
				dctv.criteria,
				dctv.customKeys,
				dctv.mappings
		};
		
		Class<?> [] cMethodArgs = {
				Map.class, 
				Map.class,
				Map.class
		};
		
		
		// A null return from the handler fails when unboxed, and validate then returns false.
		return (Boolean) loader.executeClassMethod(dctv.servlet, "validateResults", oMethodArgs, cMethodArgs);
	}
	
	
	public DcValidationError getValidationError(){
		return this.validationError;
	}

}
