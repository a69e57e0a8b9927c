/*
 * Merges the results of one parallel task back into its workflow process when one of the parallel
 * executors finishes. execute reads a JSON buffer of executors from the buffer parameter, takes
 * the values of that executor's variables from the activity context, marks it merged and writes
 * the buffer back. isMerged then counts the executor lists stored for every activity of the same
 * definition in the process. Once these counts come out even, each buffered variable is joined
 * across all executors with ";" into the process context, and the action, executor and buffer
 * parameters are reset.
 */
package com.valdador.client.automatictask.paralleltask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.form.tool.StandardTool;
import com.talrarex.util.form.tool.StandardToolParameter;
import com.talrarex.util.form.tool.StandardToolParameter.Mode;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

@StandardTool(
		id = "merge", 
		name = "Merge - łączenie zadań równoległych", 
		category = "Zadania równoległe", 
		description = "Zadanie służy do połączenia danych z zadań wykonywanych równolegle przez wielu użytkowników.",
		icon = "img/tool.png",
		type = StandardTool.Type.JAVA_APPLICATION)
public class Merge {
	private static Logger logger = Logger.getLogger(Merge.class);
	
	public static void execute(
			@StandardToolParameter(id = "processId", description = "Identyfikator procesu", mode = Mode.IN) AppParameter processId,
			@StandardToolParameter(id = "activityId", description = "Identyfikator zadania", mode = Mode.IN) AppParameter activityId,
			@StandardToolParameter(id = "action", description = "Akcja do sterowania procesem", mode = Mode.IN_OUT) AppParameter action,
			@StandardToolParameter(id = "executors", description = "Lista identyfikatorów wykonawców zadań równoleglych, oddzielonych średnikiem", mode = Mode.IN) AppParameter executors,
			@StandardToolParameter(id = "executor", description = "Zmienna procesowa zawierająca identyfikator użytkownika, któremu zostanie przypisane zadanie (należy to uwzględnić w zadaniu równoległym)", mode = Mode.IN_OUT) AppParameter executor,
			@StandardToolParameter(id = "buffer", description = "Bufor służący do łączenia efektów pracy", mode = Mode.IN_OUT) AppParameter buffer
		) 
		throws Exception {
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		
		String sProcessId = processId.the_value.toString();
		String sActivityId = activityId.the_value.toString();
		// isMerged uses the definition id, not the instance id, to find every parallel instance of
		// this task within the process.
		String sActivityDefId = activityService.getActivity(sProcessId, sActivityId).getActivityDefinitionId();
		
		Map<String, Object> activityContext = activityService.getActivityContext(sProcessId, sActivityId);
		Map<String, Object> processContext = processService.getProcessContext(sProcessId);
		
		ParallelTaskBuffer parallelTaskBuffer = getBuffer(buffer.the_value.toString()); //wczytanie bufora
		
		// Only the first matching executor that is not yet merged is taken, so a user listed twice
		// is merged once per call, in buffer order.
		Executor currentExecutor = null; //poszukiwanie odpowiedniego wykonawcy w buforze
		for (Executor executorUser : parallelTaskBuffer.getExecutors()) {
			if (executorUser.getUserId().equals((String)executor.the_value) && ! executorUser.isMerged()) {
				currentExecutor = executorUser;
				break;
			}
		}
		
		Map<String, Object> variablesMap = new HashMap<String, Object>(); //wskazanie odpowiednich wartości do procesu
		// The keys already stored for the executor decide which variables are read, and their old
		// values are replaced by the current activity values; a key absent from the activity
		// context gets null.
		for (String variable : currentExecutor.getVariables().keySet()) {
			variablesMap.put(variable, activityContext.get(variable));
		}
		currentExecutor.setVariables(variablesMap);
		currentExecutor.setMerged(true);
		
		// The buffer is written back before the completion check, so the parameter keeps this
		// executor's merged state even while other executors are still pending.
		buffer.the_value = saveBuffer(parallelTaskBuffer); //zapisanie bufora
		
		int iExecutorsSize = parallelTaskBuffer.getExecutors().size();
		// the_actual_name is the name of the process variable bound to the executors parameter,
		// and isMerged searches the activity data for that variable definition id.
		String sExecutorsVar = executors.the_actual_name.toString();
		
		if (isMerged(sProcessId, sActivityDefId, sExecutorsVar, iExecutorsSize)) { //sprawdzenie czy dane z zadań równoleglych zostały połączone
			// Values are gathered in buffer order, one per executor, so two executors with x and y
			// give "x;y"; StringUtils.join writes a null value as an empty item.
			for (String variable : currentExecutor.getVariablesInf().keySet()) { //uzupełnienie wartości i innych wystąpień zmiennych
				List<Object> variableValues = new ArrayList<Object>();
				for (Executor executorUser : parallelTaskBuffer.getExecutors()) {
					variableValues.add(executorUser.getVariables().get(variable));
				}
				processContext.put(variable, StringUtils.join(variableValues, ";"));
			}
			for (String variable : currentExecutor.getVariables().keySet()) {
				List<Object> variableValues = new ArrayList<Object>();
				for (Executor executorUser : parallelTaskBuffer.getExecutors()) {
					variableValues.add(executorUser.getVariables().get(variable));
				}
				processContext.put(variable, StringUtils.join(variableValues, ";"));
			}
			processService.setProcessContext(sProcessId, processContext); //zapisanie wartości zmiennych
			
			// After the last merge the process is steered to summary and the executor and buffer
			// variables are emptied, so a later getBuffer call starts from a new empty buffer.
			action.the_value = "summary";
			executor.the_value = "";
			buffer.the_value = "";
		}
	}

	/**
	 * Parses the JSON buffer with Jackson. An empty string gives a new empty ParallelTaskBuffer,
	 * and so does unreadable JSON, which is only logged.
	 */
	private static ParallelTaskBuffer getBuffer(String sBuffer) {
		ParallelTaskBuffer buffer = new ParallelTaskBuffer();
		
		if (sBuffer.length() > 0) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				buffer = mapper.readValue(sBuffer, ParallelTaskBuffer.class);
			} catch (IOException e) {
				logger.error("Nie można odczytać bufora");
			}
		}
		
		return buffer;
	}
	
	/**
	 * On a serialization failure this logs and returns an empty string, which getBuffer reads back
	 * as an empty buffer.
	 */
	private static String saveBuffer(ParallelTaskBuffer buffer) {
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			return mapper.writeValueAsString(buffer);
		} catch (JsonProcessingException e) {
			logger.error("Nie można zapisać bufora");
		}
		
		return "";
	}

	/**
	 * Groups the activity-data rows by how many ";" separated ids their executors value holds,
	 * summing the counts of equal keys, then adds one for this call to the iKey group. The result
	 * is true only if every sum is a multiple of its key. Example: "a;b;c" stored on 2 activities
	 * gives [3, 2]; with iKey 3 this becomes [3, 3], and 3 % 3 is 0, so true; stored on 1 activity
	 * it becomes [3, 2], so false.
	 */
	private static boolean isMerged(String sProcessId, String sActivityDefId, String sExecutorsVar, int iKey) {
		List<Integer[]> list = new ArrayList<Integer[]>();
		
		String objectid = NativeDatabase.getSharkObjectIdColumnName();
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("SELECT count(*) as c, variablevaluevchar FROM activitydata WHERE activity IN (SELECT " + objectid + " FROM activities " +
						"WHERE processid = :processid AND activitydefinitionid = :actdefid) " +
						"AND variabledefinitionid = :variabledefid " +
						"GROUP BY variablevaluevchar");
		builder.setParameter("processid", sProcessId);
		builder.setParameter("actdefid", sActivityDefId);
		builder.setParameter("variabledefid", sExecutorsVar);
		builder.addScalar("c", StandardBasicTypes.INTEGER);
		builder.addScalar("variablevaluevchar", StandardBasicTypes.STRING);
		List<Map<String, Object>> result = finder.find(builder);

		for(Map<String, Object> record: result) {
			// String.split drops trailing empty items, so "a;b;" counts as 2 and an empty value
			// counts as 1.
			int key = record.get("variablevaluevchar").toString().split(";").length;
			int value = Integer.parseInt(record.get("c").toString());
			
			boolean inserted = false;

			for (Integer[] integers : list) {
				if (integers[0].equals(key)) {
					integers[1] += value;
					inserted = true;
					break;
				}
			}
			
			if (! inserted) {
				list.add(new Integer[] {key, value});
			}
		}
		
		boolean inserted = false;
		
		for (Integer[] integers : list) {
			if (integers[0].equals(iKey)) {
				integers[1] += 1;
				inserted = true;
				break;
			}
		}
		
		if (! inserted) {
			list.add(new Integer[] {iKey, 1});
		}
		
		boolean end = true;
		
		for (Integer[] integers : list) {
			if (integers[1] % integers[0] != 0) {
				end = false;
			}
		}
		
		return end;
	}
}
