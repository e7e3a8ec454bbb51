/*
 * Declares the calls a client can make on the server, grouped into session, perspective,
 * repository, query, counter, workspace, pattern library, plugin, alert and pin operations. Every
 * method except getParsers declares RemoteException, so callers handle a remote failure at each
 * call. connect takes no arguments and returns a String, while login and pair take a session id
 * and return a String; most other operations take that session id as their first argument. Methods
 * that carry bulk data, such as workspaces, plugins, pattern libraries, configuration and query
 * exports, use InputStream in place of lists.
 */
package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * logfaces server-side callable methods interface.
 */
public interface LfsRemote {
	
	/**
	 * Returns nothing, so it signals a problem only by throwing.
	 */
	void isAlive(String sessionId) throws RemoteException;
	long getSessionTimeout() throws RemoteException;
	boolean isDatabaseEnabled() throws RemoteException;
	String getDatabaseDialect() throws RemoteException;
	boolean isApiEnabled() throws RemoteException;
	long getDatabaseSize() throws RemoteException;
	String getRevision() throws RemoteException;
	Map<String, String> getLicenseInfo() throws RemoteException;
	String getLicenseString() throws RemoteException;
	Map<Integer, String> getMdcMapping() throws RemoteException;
	Map<Integer, String> getCustomLevels() throws RemoteException;
	String connect() throws RemoteException;
	String login(String sessionId, String password) throws RemoteException;
	String pair(String sessionId) throws RemoteException;
	Set<String> getPairs() throws RemoteException;
	
	/**
	 * Takes a boolean named dummySessionId, not a session string, together with the configuration
	 * stream.
	 */
	void uploadConfiguration(boolean dummySessionId, InputStream configuration) throws RemoteException; 
	void disconnect(String sessionId) throws RemoteException;

	/**
	 * Takes no session id or other argument.
	 */
	void terminate() throws RemoteException;

	//perspectives
	void activatePerspective(String sessionId, String perspectiveName) throws RemoteException;
	void deactivatePerspective(String sessionId, String perspectiveName) throws RemoteException;
	List<String> getListOfPerspectives(String sessionId) throws RemoteException;
	void removePerspective(String sessionId, String perspectiveName) throws RemoteException;
	
	//repository load/delete
	List<RepositoryEntryVO> getRepositoryData(String sessionId) throws RemoteException;
	InputStream getRepositoryStream(String sessionId) throws RemoteException;
	List<String> getRepositoryHosts(String sessionId) throws RemoteException;
	/**
	 * The boolean chooses the delete mode, and the int result is a count returned to the caller.
	 */
	int removeRepositoryData(String sessionId, List<RepositoryEntryVO> what, boolean delete) throws RemoteException;
	
	//querying
	List<StatVO> queryDistribution(String sessionId, Map<String, Object> criteria) throws RemoteException;
	/**
	 * queryBegin is the only paging call that takes criteria, sort direction and row count;
	 * queryCount, queryOne, queryFirst, queryLast, queryNext, queryPrev and queryEnd take the
	 * session and query name, so they address a query by that name.
	 */
	List<LogEvent> queryBegin(String sessionId, String queryName, Map<String, Object> criteria, int sortDir, int rowcount) throws RemoteException;
	/**
	 * Returns a stream rather than a list of events, unlike queryBegin.
	 */
	InputStream queryTurbo(String sessionId, String queryName, Map<String, Object> criteria) throws RemoteException;
	InputStream saveQueryToFile(String sessionId, Map<String, Object> criteria, String queryName) throws RemoteException;
	int queryCount(String sessionId, String queryName) throws RemoteException;
	/**
	 * Both the event id and the result are typed as Object.
	 */
	Object queryOne(String sessionId, Object eventId, String queryName) throws RemoteException;
	List<LogEvent> queryFirst(String sessionId, String queryName, int rowcount) throws RemoteException;
	List<LogEvent> queryLast(String sessionId, String queryName) throws RemoteException;
	List<LogEvent> queryNext(String sessionId, String queryName) throws RemoteException;
	List<LogEvent> queryPrev(String sessionId, String queryName) throws RemoteException;
	void queryEnd(String sessionId, String queryName) throws RemoteException;
	
	//perspectives/counters
	List<LogEvent> pollPerspective(String sessionId, String name, long timestamp) throws RemoteException;
	void importData(String sessionId, List<LogEvent> payload) throws RemoteException ;
	void setupPerspective(String sessionId, String name, CriteriaFilter filter) throws RemoteException;
	/**
	 * Filters are keyed by Integer under a prefix, and pollCounters returns a map keyed the same
	 * way, so its keys match those passed here.
	 */
	void setupCounters(String sessionId, String prefix, Map<Integer, CriteriaFilter> filter) throws RemoteException;
	Map<Integer, Integer> pollCounters(String sessionId, String prefix, long timestamp) throws RemoteException;
	void resetCounters(String sessionId, String prefix) throws RemoteException;
	List<LogEvent> getCounterEvents(String sessionId, String counterName, int count) throws RemoteException;
	
	//workspaces
	List<String> listWorkspaces(String sessionId) throws RemoteException;
	void uploadWorkspace(String sessionId, String name, boolean zip, InputStream data) throws RemoteException ;
	InputStream downloadWorkspace(String sessionId, String name) throws RemoteException;

	//pattern library
	InputStream getPatternLibrary(String sessionId) throws RemoteException;
	void savePatternLibrary(String sessionId, InputStream data) throws RemoteException;
	/**
	 * The one method with no throws clause, so a remote failure here is not a declared
	 * RemoteException.
	 */
	Map<String, Map<String, String>> getParsers(String sessionId);
	
	//plugins
	List<String> listPlugins(String sessionId) throws RemoteException;
	InputStream downloadPlugins(String sessionId, List<String> names) throws RemoteException;
	
	//alerts
	List<AlertVO> listAlerts(String sessionId, long fromTime, long toTime) throws RemoteException;
	void ackAlerts(String sessionId, List<Long> ids) throws RemoteException;

	//pins
	List<String> listPins(String sessionId) throws RemoteException;
	void addPin(String sessionId, String name, String description) throws RemoteException;
	void removePin(String sessionId, String name) throws RemoteException;
}
