/*
 * Keeps host-name aliases read from the hosts properties file and applies them to log events. A
 * lazily created single instance holds two sorted maps: one with every mapping, and one with only
 * the names that contain '*', which are matched as wildcards. reload rebuilds both maps from the
 * file and reports which names were added or changed, and update rewrites the file before
 * reloading. ensureHostAndDomain fills in missing host and domain names from event properties and
 * replaces the host through resolveHostName.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.WildCardMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Hosts implements Initializable {


	private boolean initialized;
	
	private static Logger log = LogManager.getLogger(Hosts.class);

	private WildCardMatcher matcher = new WildCardMatcher();
	
	/**
	 * All mappings by source name, including wildcard names; exact lookups use this map.
	 */
	private Map<String, String> hosts = Maps.newTreeMap();

	/**
	 * Because this is a TreeMap, wildcards are tried in natural string order and the first match
	 * wins.
	 */
	private Map<String, String> wilds = Maps.newTreeMap();

	
	private static Hosts instance;
	

	/**
	 * Created and initialized on first call. An initialization failure is logged, and the instance
	 * is still returned with whatever mappings it holds.
	 */
	public static Hosts getInstance() {
		if(instance == null) {
			instance = new Hosts();
			try {
				instance.initialize();
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return instance;
	}
	
	
	private Hosts() {
	}


	/**
	 * Reads the hosts file once; later calls do nothing until terminate resets the flag.
	 */
	@Override
	public void initialize() throws Exception {

		if(initialized) {
			return;
		}

		reload();

		initialized = true;

	}

	
	/**
	 * Clears only the in-memory mappings; the file stays, so initialize or restart reads it again.
	 */
	@Override
	public void terminate() {

		if(!initialized) {
			return;
		}

		hosts.clear();
		wilds.clear();

		initialized = false;

	}
	

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}

	
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	
	/**
	 * A null content is written as empty. Empty content removes every mapping and returns an empty
	 * set, since deletions are not reported.
	 */
	public Set<String> update(String content) throws Exception {
		
		if(content == null) {
			content = "";
		}

		File file = new File(Environment.getHostsFileName());
		
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.flush();
		writer.close();
		
		return reload(file);
		
	}
	
	
	public Set<String> reload() {
		return reload(new File(Environment.getHostsFileName()));
	}

	
	/**
	 * reloads the mappings and returns the names that were added or modified
	 */
	public Set<String> reload(File file) {
		
		// A null or missing file drops every mapping and reports none; a failure while loading is
		// logged and returns an empty set.
		if(file != null && file.exists()) {
			try {
				
				// Starts as a copy of the old mappings. Each new entry is added if absent, removed
				// if its value is unchanged, or kept with its old value when changed, since only
				// the keys are returned.
				Map<String, String> changes = Maps.newHashMap(hosts);

				// Read before the maps are replaced, so a file that fails to load keeps the mappings.
				Properties props = new Properties();
				try(FileInputStream in = new FileInputStream(file)) {
					props.load(in);
				}

				hosts = Maps.newTreeMap();
				wilds = Maps.newTreeMap();
				
				for(Object key : props.keySet()) {
					String name = key.toString();
					String value = props.getProperty(name, "");
					// An empty value counts as no mapping, so a name whose value becomes empty is
					// removed and not reported.
					if(value.isEmpty()) {
						continue;
					}
					value = value.trim();
					// map for all names
					hosts.put(name, value);
					if(name.contains("*")) {
						// map for wildcards
						wilds.put(name, value);
					}
					if(!changes.containsKey(name)) {
						// added
						changes.put(name, value);
					} else if(changes.get(name).equals(value)) {
						// unchanged
						changes.remove(name);
					}
				}
				
				// Example: old {a=x, b=y, d=v} and file a=x, b=z, c=w. a is dropped as unchanged,
				// b stays as modified, c is added and d is dropped here as deleted, returning {b,
				// c}.
				for(String name : Lists.newArrayList(changes.keySet())) {
					if(!hosts.containsKey(name)) {
						// deleted names are not reported
						changes.remove(name);
					}
				}
				
				log.info(String.format("hosts loaded %s, modified: %s", file,
						changes.isEmpty() ? "none" : changes.keySet()));
				
				return changes.keySet();

			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			return Sets.newHashSet();
		} 

		hosts = Maps.newTreeMap();
		wilds = Maps.newTreeMap();
		return Sets.newHashSet();
		
	}
	

	/**
	 * The host comes from the event, then the PROP_HOST property, then PROP_HOST_DNET, then
	 * UNKNOWN. The domain follows the same chain but ends at the resolved host name. Afterwards
	 * the four source properties are removed from the event's map.
	 */
	public void ensureHostAndDomain(LogEvent event) {
		
		Map<String, String> props = event.getProperties();
		String hostName = event.getHostName();
		if(StringUtils.isBlank(hostName)) {
			hostName = props.get(Constants.PROP_HOST);
			if(StringUtils.isBlank(hostName)) {
				hostName = props.get(Constants.PROP_HOST_DNET);
				if(StringUtils.isBlank(hostName)) {
					hostName = Constants.UNKNOWN;
				}
			}
		}
		
		String mapped = resolveHostName(hostName);
		if(mapped != null) {
			// Trimmed because add stores values as given.
			hostName = mapped.trim();
		}
		
		String domainName = event.getDomainName();
		if(StringUtils.isBlank(domainName)) {
			domainName = props.get(Constants.PROP_DOMAIN);
			if(StringUtils.isBlank(domainName)) {
				domainName = props.get(Constants.PROP_DOMAIN_DNET);
				if(StringUtils.isBlank(domainName)) {
					domainName = hostName;
				}
			}
		}
		
		event.setHostName(hostName);
		event.setDomainName(domainName);
		props.remove(Constants.PROP_HOST);
		props.remove(Constants.PROP_HOST_DNET);
		props.remove(Constants.PROP_DOMAIN);
		props.remove(Constants.PROP_DOMAIN_DNET);
		
	}
	
	
	/**
	 * An exact mapping wins over wildcards. With no match the name is returned unchanged, and a
	 * blank name becomes UNKNOWN.
	 */
	public String resolveHostName(String hostName) {
		
		if(StringUtils.isBlank(hostName)) {
			return Constants.UNKNOWN;
		}
		
		String mapped = hosts.get(hostName);
		if(mapped != null) {
			return mapped;
		}
		if(!wilds.isEmpty()) {
			return resolveWildcards(hostName);
		} 
		return hostName;

	}


	/**
	 * Example: for "web1", both "w*" and "web*" match, but "w*" sorts first because '*' precedes
	 * 'e', so its value is returned.
	 */
	private String resolveWildcards(String hostName) {
		for(String wc : wilds.keySet()) {
			if(matcher.isStringMatching(hostName, wc)) {
				return wilds.get(wc);
			}
		}
		return hostName;
	}


	public List<String> getMappedNames() {
		return Lists.newArrayList(hosts.keySet());
	}
	

	/**
	 * Changes memory only, so the next reload from the file discards it. A name containing '*'
	 * also becomes a wildcard.
	 */
	public void add(String host, String name) {
		hosts.put(host, name);
		if(host.contains("*")) {
			wilds.put(host, name);
		}
	}
	
	

	public void remove(String host) {
		hosts.remove(host);
		wilds.remove(host);
	}


	public void clear() {
		hosts.clear();
		wilds.clear();
	}

	
}
