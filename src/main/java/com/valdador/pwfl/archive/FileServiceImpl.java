/*
 * Manages stored documents (WfFile), their version records and the per-document-class index tables
 * named pm_idx000 followed by the class id. Index values take three shapes: keyed by index name,
 * keyed by index id, and typed values ready for SQL. convertIndexNames, convertIndexIds and
 * convertIndexTypes translate between these shapes, while getIndexData and getFileIndexes read a
 * table row back. Deleting a file first rewires the version chain and index row with native SQL,
 * then removes the file and its newer versions from disk and database. Detaching, check-in and
 * stream reading are delegated to ActivityDocumentService, FileSaver and the archiver and cipher
 * managers.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.transaction.WfActivityTransactionManager;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileService")
public class FileServiceImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileService 
{

	private static Logger log = Logger.getLogger(FileService.class);

	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance. yyyy-MM-dd
	 * is the only string format that DATE indexes accept.
	 */
	private ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	@Autowired
	private DocumentClassService dcs;
	
	@Autowired
	private ActivityDocumentService ads;

	@Autowired
	private DocumentClassIndexFinder dcis;
	
	@Autowired
	private DocumentClassActionFinder dcas;

	@Autowired
	private WfFileVersionDao fvDao;
	
	@Autowired
	private QueryExecutor qe;
	
	@Autowired
	private FileSaver saver;
	
	@Autowired
	private FileFinder fileFinder;
	
	@Autowired
	private WfActivityTransactionManager wfActivityTxMgr;
	
	@Autowired
	public void setDao(WfFileDao dao) {
		this.dao = dao;
	}
	
	@Override
	@Transactional
	public void detachFileFromProcess(Long fileId, String processId) {
		ads.detachDocument(fileId, processId);
	}
	
	@Transactional
	public void detachFileFromActivity(Long fileId, String processId, String activityId) {
		ads.detachDocumentFromActivity(fileId, processId, activityId);
	}	

	@Override
	@Transactional
	public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
		ads.detachDocumentsFromActivity(fileIds, processId, activityId);
	}

	@Override
	@Transactional
	public void deleteFile(Long fileId) {
		WfFile file = get(fileId);
		delete(file);
	}
	
	@Override
	@Transactional
	public void delete(WfFile file) {
		DocumentClass dc = file.getDocumentClass();
		WfFileVersion ver = file.getVersion();
		WfFile newest = ver.getNewestFile();
		WfFile parent = ver.getParentFile();
		Long newestId = newest.getId();
		// With a parent, the parent becomes the newest file. FileSaver is called with the parent
		// id and the current newest id for the process attachment, and the index row and version
		// rows are moved to the parent id. newestId then follows the parent so that the cleanup
		// query below matches the rewired chain.
		if(parent != null){
			saver.updateAttachedFileToProcess(parent.getId(), newestId, parent.getUploader());
			changeNewestFileVersion(newestId, parent.getId(), dc.getId());
			newestId = parent.getId();
		}else{
			// Without a parent, the chain loses its only index row, which is deleted here.
			deleteIndexes(ver.getNewestFile().getId(), dc.getId());	
		}
		// Example: take a chain of versions 1, 2 and 3 and delete version 2, whose parent is the
		// version-1 file. After rewiring, newestId is file 1, and the query returns files 2 and 3
		// (version >= 2) while keeping file 1. This only works because the rewiring above runs
		// first.
		List<WfFile> newerFiles = getNewerFiles(ver.getVersion(), newestId);
		for(WfFile wfFile : newerFiles){
			// Each newer file loses its version row, its bytes on disk and its entity. A false
			// result from File.delete does not stop the loop.
			fvDao.delete(wfFile.getVersion());
			File f = new File(wfFile.getFullPath());
			f.delete();
			dao.delete(wfFile);
		}
	}
	
	private List<WfFile> getNewerFiles(int version, long id) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("version", "version");
		dc.add(Restrictions.eq("version.newestFile.id", id));
		dc.add(Restrictions.ge("version.version", version));
		return findByCriteria(dc);
	}

	private void deleteIndexes(long fileId, Long docClassId) {
		Session hs = qe.getSession();
		// Flushing first writes pending Hibernate changes, so the native statement sees them.
		hs.flush();
		// The table name is built from the class id; for example, class 12 gives pm_idx00012.
		String q = "delete from pm_idx000"+docClassId+"  where fileid=:fileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("fileId", fileId);
		sql.executeUpdate();
	}

	@Override
	@Transactional
	public Map<String, Object> getIndexData(long fileId, long dcId)
	{
		// There is one index table per document class. Each index of the class is a column named
		// idx000 followed by the index id.
		String query = "select * from pm_idx000"+dcId+" where fileid=:fileId";
		Session hs = qe.getSession();
		SQLQuery sql = hs.createSQLQuery(query);
		@SuppressWarnings("unchecked")
		List<DocumentClassIndex> indexes = dcis.findByDocumentClass(dcId);
		String colPrefix = "idx000";
		// addScalar fixes which columns are returned and their Hibernate types. Each index column
		// gets the type DocumentIndexQueryUtils maps from that index's definition.
		sql.addScalar("id", StandardBasicTypes.LONG);
		sql.addScalar("fileid", StandardBasicTypes.LONG);
		sql.addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP);
		sql.addScalar("expired", StandardBasicTypes.INTEGER);
		for(DocumentClassIndex dci : indexes)
		{
			sql.addScalar(colPrefix+dci.getId(), DocumentIndexQueryUtils.getIndexType(dci.getType()));
		}
		sql.setParameter("fileId", fileId);
		// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the column names declared above.
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = sql.list();
		// A missing row yields null rather than an empty map, and getFileIndexes checks for that
		// null. If several rows exist, only the first is returned.
		if(list.isEmpty())
		{
			log.warn("Nie znaleziono rekordu w tabeli pm_idx000"+dcId+" dla fileId="+fileId);
			return null;
		}
		return list.get(0);
	}

	@Override
	@Transactional
	public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) 
	{
		// An empty map returns before fileId is checked, so a null id paired with no values passes
		// without error.
		if(indexes.isEmpty())
		{
			return;
		}
		if(fileId == null)
		{
			throw new IllegalArgumentException("Nie podano fileId");
		}
		// Asks for the documentClass association along with the file, since its indexes drive the
		// type lookup.
		WfFile file = get(fileId, "documentClass");
		if(file == null){
			throw new ServiceException("W systemie nie istnieje plik o id:"+fileId);
		}
		DocumentClass dc = file.getDocumentClass();
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		
		// Values are converted before the SET clause is built. convertIndexTypes throws for any
		// index id the class does not define.
		indexes = convertIndexTypes(indexes, dc.getId());
		// The helper builds the column assignments from the converted map, joined with commas, and
		// fileid is bound separately.
		String update = DocumentIndexQueryUtils.buildIdxWhereQuery(indexes, ",");
		String query = "update pm_idx000"+dc.getId()+" set "+update+" where fileid=:fileId";
		log.debug("update query: "+query);
		Session hs = qe.getSession();
		
		SQLQuery sql = hs.createSQLQuery(query);
		sql.setParameter("fileId", fileId);
		// Parameters are bound using the type each index declares on the class.
		DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
		sql.executeUpdate();
	}
	
	@Override
	@Transactional
	public WfFileVersion getVersionForFile(Long fileId) {
		return fileFinder.getVersionForFile(fileId);
	}
	
	@Transactional
	public WfFileVersion getFileVersion(Long id) {
		return fileFinder.getFileVersion(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId) 
	{
		// Loads the class with its indexes to learn each index's type.
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		Map<Long, Object> ci = new HashMap<Long, Object>();
		// A null map gives an empty result, whereas an unknown index id throws.
		if(indexes == null)
			return ci;
		for(Long idxId : indexes.keySet())
		{
			IndexType indexType = indexTypes.get(idxId);
			if(indexType == null)
			{
				throw new IllegalArgumentException("W klasie o id: " + documentClassId + " nie znaleziono type dla indeksu o id: " + idxId);
			}
			ci.put(idxId, convertIndexType(indexType, indexes.get(idxId), idxId, dc.getIndexes()));
		}
		return ci;
	}
	
	private Object convertIndexType(IndexType type, Object value, Long idxId, Set<DocumentClassIndex> indexes) 
	{
		// Null and blank strings become null for every index type, before the type is even
		// checked.
		if(value == null || value instanceof String && StringUtils.isBlank(value.toString()))
			return null;
		if(type == null)
		{
			throw new IllegalArgumentException("Nie podano typeName");
		}
		if(type == IndexType.DOUBLE)
		{
			if(value instanceof Double){
				return (Double) value;
			}else if(value instanceof String){
				// Commas are accepted as decimal separators: "3,5" becomes "3.5" and then 3.5.
				// Anything NumberUtils rejects throws InvalidIndexValueException.
				String val = value.toString().replace(",", ".");
				if(!NumberUtils.isNumber(val)){
					throw new InvalidIndexValueException("Wartość indeksu typu nie jest liczbą", value, getIndex(idxId, indexes));
				}
				return Double.valueOf(val);
			}else{
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		}
		else if(type == IndexType.LONG)
		{
			if(value instanceof Integer){
				// An Integer is passed through as an Integer and is not widened to Long.
				return (Integer) value;
			}else if(value instanceof Long){
				return (Long) value;
			}else if(value instanceof String){
				// A non-numeric string fails with NumberFormatException from Long.valueOf, not
				// with InvalidIndexValueException.
				return Long.valueOf(value.toString());
			} else {
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		}
		else if(type == IndexType.DATE)
		{
			if(value instanceof Date){
				return (Date) value;
			}
			else if(value instanceof String)
			{
				try{
					// Only the yyyy-MM-dd pattern is tried, and a ParseException is rethrown as
					// InvalidIndexValueException.
					return sdf.get().parse(value.toString());
				}catch(ParseException e){
					throw new InvalidIndexValueException("Niepoprawny format daty", value, getIndex(idxId, indexes));
				}
			}
			else 
			{
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		}
			
		else
		{
			// Every other index type accepts only strings.
			if(value instanceof String){
				return value.toString();
			}else{
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value, getIndex(idxId, indexes));
			}
		}
	}

	/**
	 * Finds the index definition to attach to an InvalidIndexValueException. An id missing from
	 * the set throws ServiceException instead.
	 */
	private DocumentClassIndex getIndex(Long idxId, Set<DocumentClassIndex> indexes) {
		for(DocumentClassIndex documentClassIndex : indexes){
			if(documentClassIndex.getId().equals(idxId)){
				return documentClassIndex;
			}
		}
		throw new ServiceException("Nieznany znaleziono indeksu o id: "+idxId);
	}

	@Transactional
	public Map<Long, Object> getFileIndexes(Long fileId, Long dcId)
	{
		Map<String, Object> indexData = getIndexData(fileId, dcId);
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		// no index record for this file
		if(indexData == null)
			return indexes;
		for(String col : indexData.keySet()){
			if(col.startsWith("idx")){
				// Index columns look like idx000 followed by the index id, so splitting once at
				// the first "000" keeps the id. For example, idx00045 gives "45" and id 45, and
				// idx0001000 gives "1000". The fixed columns id, fileid, expiretion_date and
				// expired do not start with idx and are skipped.
				String sId = col.split("000", 2)[1];
				long id = Long.valueOf(sId);
				indexes.put(id, indexData.get(col));
			}
		}
		return indexes;
	}

	@Transactional
	public Map<Long, Object>convertIndexNames(Map<String, Object> indexes, long documentClassId) 
	{
		Map<Long, Object> idxs = new  HashMap<Long, Object>();
		if(indexes == null || indexes.isEmpty())
			return idxs;
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Set<DocumentClassIndex> list = dc.getIndexes();
		for(DocumentClassIndex dci : list)
		{
			// Names not defined on the class are dropped without error, unlike ids in
			// convertIndexTypes.
			if(indexes.containsKey(dci.getName()))
				idxs.put(dci.getId(), indexes.get(dci.getName()));
		}
		return idxs;
	}
	
	@Override
	@Transactional
	public void checkOut(Long fileId, String userName){
		// Check-out marks the whole version record as being edited by userName since the current
		// time. cancelCheckOut clears both fields and sets the state back to ready.
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(new Date());
		ver.setCheckOutUserName(userName);
		ver.setState(WfFileVersion.State.STATE_EDIT.toString());
		fvDao.update(ver);
	}
	
	@Override
	@Transactional
	public void cancelCheckOut(Long fileId){
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(null);
		ver.setCheckOutUserName(null);
		ver.setState(WfFileVersion.State.STATE_READY.toString());
		fvDao.update(ver);
	}

	@Override
	@Transactional
	public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception {
		return saver.checkIn(fileDefinition, parentFileId, comment);
	}
	
	private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId){
		Session hs = qe.getSession();
		hs.flush();
		// Both updates move every reference from the old newest file id to the new one: first the
		// class's index row, then newest_fileid in every version row that pointed at the old id.
		String q = "update pm_idx000"+docClassId+" set fileid=:newFileId where fileid=:oldFileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();
		q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
		sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();
	}
	
	@Override
	public FileSaver getFileSaver() {
		return this.saver;
	}

	@Transactional
	public Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId) {
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<String, Object> ci = new HashMap<String, Object>();
		if(indexes == null)
			return ci;
		for(DocumentClassIndex dci : dc.getIndexes())
		{
			// This is the reverse of convertIndexNames: ids not defined on the class are dropped.
			if(indexes.containsKey(dci.getId()))
				ci.put(dci.getName(), indexes.get(dci.getId()));
		}
		return ci;
	}

	@Transactional
	@Override
	public WfFile getFile(Long fileId, String ... joins) {
		return dao.get(fileId, joins);
	}

	@Override
	@Transactional
	public void updateFile(WfFile file) {
		dao.update(file);
	}

	@Override
	@Transactional
	public List<FileAction> getFileActions(String userName, WfFile wfFile){
		// Only the uploader gets DETACH; everyone else gets SHOW and CHANGE. A null userName
		// throws here.
		if(userName.equals(wfFile.getUploader())){
			return Arrays.asList(FileAction.SHOW, FileAction.DETACH, FileAction.CHANGE);
		}else{
			return Arrays.asList(FileAction.SHOW, FileAction.CHANGE);
		}
	}

	@Override
	@Transactional
	public InputStream getFileInputStream(Long fileId) {
		WfFile file = getFile(fileId);
		File f = new File(file.getFullPath());
		return getInputStreamSilent(f, file);
	}

	private InputStream getInputStreamSilent(File f, WfFile file) 
	{
		try 
		{
			// The raw file stream is decompressed first and the result is then decrypted. The
			// stored bytes are therefore read as compressed data around an encrypted payload.
			InputStream fi = new FileInputStream(f);
			fi = ZipArchiverManager.uncompress(fi, file);
			fi = CipherManager.decryptFile(fi, file);
			return fi;
		} 
		catch (Exception e) 
		{
			// Any failure, including a missing file on disk, is logged and rethrown as an
			// unchecked ServiceException.
			log.error(e, e);
			throw new ServiceException(e);
		}
	}

}
