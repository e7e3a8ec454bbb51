/*
 * Runs each log event through an ordered chain of filters and reports whether it may pass. load
 * rebuilds the chain from the configuration's pivot element: first the blacklist and the flood
 * manager, then one PluginPivotNode per plugin entry. pivotThrough walks the chain in order and
 * stops at the first node that rejects. initialize subscribes to the event bus so plugin updates
 * and removals keep the chain current. The editing methods work on list indexes, and save writes
 * the list back to the configuration in the same order.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.plugins.PluginsManager;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class PivotChain implements Initializable, PivotNode {
	private Logger log = LogManager.getLogger(getClass());
	private List<PivotNode> nodes;
	private boolean initialized;
	private static PivotChain instance;

	public static PivotChain getInstance() {
		if (instance == null) {
			instance = new PivotChain();
		}
		return instance;
	}

	@Override
	public void initialize() throws Exception {
		if (initialized) {
			return;
		}
		// Subscribing lets handleLfsEvent receive plugin updates and removals; terminate
		// unsubscribes, so a restart leaves a single registration.
		LfsEventBus.getInstance().register(this);
		Element from = Configurator.getInstance().getElement("pivot");
		load(from);
		log.info("pivot is ready to handle events");
		// Set only after load returns, so if loading throws, a later initialize tries again from
		// the start.
		initialized = true;
	}

	@Override
	public void terminate() {
		if (!initialized) {
			return;
		}
		// Every node, built-in or plugin, is told to shut down; plugin nodes do nothing here.
		for (PivotNode node : nodes) {
			node.terminate();
		}
		LfsEventBus.getInstance().unregister(this);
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

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public String getName() {
		return "Pivot chain";
	}

	@Override
	public boolean pivotThrough(LogEvent event) {
		// The list order decides which filter sees an event first; with no nodes, for example when
		// the configuration has no pivot element, every event passes.
		for (PivotNode node : nodes) {
			if (!node.pivotThrough(event)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public Map<String, String> getPivotArgs() {
		return Maps.newHashMap();
	}

	@Override
	public void setPivotArgs(Map<String, String> args) {
	}

	@Override
	public int getPluginID() {
		return -1;
	}

	@Override
	public void setPluginID(int pid) {
	}

	@Override
	public void load(Element parent) {
		// copy on write, so events pass the chain while nodes are removed
		nodes = Lists.newCopyOnWriteArrayList();
		final Document document = Configurator.getInstance().getDocument();
		// The pivot element is looked up under the configurator document's root, not under parent;
		// when it is absent, the newly made list stays empty and every event passes.
		Element root = (Element) document.getRootElement().selectSingleNode("pivot");
		if (root == null) {
			return;
		}
		// add built-in pivots
		BlackList blackList = BlackList.getInstance();
		// The two built-ins take positions 0 and 1, which moveNode relies on when it stops plugins
		// from rising above index 2.
		blackList.load(root);
		nodes.add(blackList);
		FloodManager fm = FloodManager.getInstance();
		fm.load(root);
		nodes.add(fm);
		// add plugins
		for (Node node : root.selectNodes("plugin")) {
			// Each plugin element becomes a node in document order; a malformed one is still
			// added, disabled and without a plugin.
			nodes.add(new PluginPivotNode((Element) node));
		}
	}

	@Override
	public void save(Element parent) {
		// Nothing is written before initialize has loaded the chain, or when the configuration is
		// marked immutable.
		if (!initialized || Configurator.isImmutable()) {
			return;
		}
		Element root = (Element) parent.selectSingleNode("pivot");
		if (root != null) {
			// The old pivot element is dropped and rebuilt, so the saved plugin elements follow
			// the current list order, which load reads back in the same sequence.
			parent.remove(root);
		}
		root = parent.addElement("pivot");
		for (PivotNode node : nodes) {
			node.save(root);
		}
	}

	@Subscribe
	public void handleLfsEvent(LfsEvent event) {
		switch (event.getType()) {
		case PLUGIN_UPDATED:
			int pid = event.getInt();
			// On update the node keeps its arguments and enabled flag but swaps in the plugin
			// object now registered under that id; only the first node with that id is refreshed,
			// since getNodeByPluginID stops at the first match.
			PluginPivotNode node = getNodeByPluginID(pid);
			if (node != null) {
				node.plugin = PluginsManager.getInstance().getPlugin(pid);
			}
			break;
		case PLUGIN_REMOVED:
			node = getNodeByPluginID(event.getInt());
			if (node != null) {
				// Removing from the copy-on-write list does not disturb events already passing
				// through; again only the first node with the id goes.
				nodes.remove(node);
			}
			break;
		default:
			break;
		}
	}

	public List<PivotNode> getNodes() {
		return nodes;
	}

	public PluginPivotNode getNodeByPluginID(int pid) {
		for (PivotNode node : nodes) {
			// The instanceof check skips the built-ins, so only plugin nodes can match.
			if (node instanceof PluginPivotNode && node.getPluginID() == pid) {
				return (PluginPivotNode) node;
			}
		}
		return null;
	}

	public boolean isPluginUsed(int pid) {
		return getNodeByPluginID(pid) != null;
	}

	public PivotNode getNode(int index) {
		// An out-of-range index gives null instead of an exception, which moveNode uses to ignore
		// bad requests.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	/**
	 * Moves node one level up (if {@code up} is true) or down
	 * 
	 * @param index
	 *            node index
	 * @param up
	 *            direction to move, true means 'up', false - 'down'
	 */
	public void moveNode(int index, boolean up) {
		PivotNode node = getNode(index);
		// Nodes reporting themselves internal are never moved.
		if (node == null || node.isInternal()) {
			return;
		}
		// Index 2 is the first slot after the two built-ins that load adds, so a plugin there
		// cannot move up past them; likewise the last node cannot move down.
		if (nodes.indexOf(node) == 2 && up) {
			return;
		}
		if (nodes.indexOf(node) == nodes.size() - 1 && !up) {
			return;
		}
		// Example: moving index 4 up removes the node and reinserts it at 3, swapping it with its
		// former neighbour.
		final int original = nodes.indexOf(node);
		nodes.remove(node);
		if (up) {
			nodes.add(original - 1, node);
		} else {
			nodes.add(original + 1, node);
		}
	}

	public PivotNode addNode(int pid, Map<String, String> args) {
		// New nodes go to the end of the chain, so they run after every existing filter; the
		// enabled flag starts false, so the node passes all events until enableNode turns it on.
		PluginPivotNode node = new PluginPivotNode(pid, args);
		nodes.add(node);
		return node;
	}

	public PivotNode updateNode(int index, int pid, Map<String, String> args) {
		// Unlike getNode, a bad index here throws IndexOutOfBoundsException.
		PivotNode node = nodes.get(index);
		node.setPluginID(pid);
		node.setPivotArgs(args);
		return node;
	}

	public PivotNode enableNode(int index, boolean enabled) {
		PivotNode node = nodes.get(index);
		node.setEnabled(enabled);
		return node;
	}

	public void removeNode(int index) {
		nodes.remove(index);
	}

	/**
	 * Wraps one plugin as a chain node, holding its id, the looked-up plugin object, an enabled
	 * flag and the name/value arguments passed to the plugin with each event; as an inner class it
	 * shares the chain's logger.
	 */
	public class PluginPivotNode implements PivotNode {
		private LogFacesPlugin plugin;
		private int pid;
		private boolean enabled;
		private Map<String, String> args;

		public PluginPivotNode(int pid, Map<String, String> args) {
			this.pid = pid;
			this.plugin = PluginsManager.getInstance().getPlugin(pid);
			this.args = args;
		}

		public PluginPivotNode(Element parent) {
			load(parent);
		}

		@Override
		public String getName() {
			return plugin != null ? plugin.getName() : "unknown plugin";
		}

		@Override
		public boolean isInternal() {
			return false;
		}

		@Override
		public void load(Element parent) {
			try {
				// A missing or non-numeric pid throws here, and the catch leaves the node
				// disabled, with no plugin and empty arguments, so it passes every event; a
				// missing enabled attribute parses as false.
				this.pid = Integer.parseInt(parent.attributeValue("pid"));
				this.enabled = Boolean.parseBoolean(parent.attributeValue("enabled"));
				this.plugin = PluginsManager.getInstance().getPlugin(pid);
				this.args = Maps.newHashMap();
				for (Node an : parent.selectNodes("arg")) {
					// When arg names repeat, the last value wins.
					args.put(((Element) an).attributeValue("name"), ((Element) an).attributeValue("value"));
				}
			} catch (Exception e) {
				this.enabled = false;
				this.plugin = null;
				this.args = Maps.newHashMap();
				log.error("failed to initialize pivot plugin", e);
			}
		}

		@Override
		public void save(Element parent) {
			// Arguments are written as arg children with name and value attributes, the same shape
			// load reads back.
			Element element = parent.addElement("plugin").addAttribute("pid", Integer.toString(pid))
					.addAttribute("enabled", Boolean.toString(enabled));
			for (String arg : args.keySet()) {
				element.addElement("arg").addAttribute("name", arg).addAttribute("value", args.get(arg));
			}
		}

		@Override
		public void terminate() {
		}

		@Override
		public boolean pivotThrough(LogEvent event) {
			// Disabled nodes, nodes without a plugin and null events all pass unchanged.
			if (!enabled || plugin == null || event == null) {
				return true;
			}
			try {
				// The plugin gets a one-element list plus this node's arguments, and its reply
				// decides the outcome: null drops the event, a Boolean is used as is, and anything
				// else lets the event through.
				Object response = plugin.handleEvents(Lists.newArrayList(event), args);
				if (response == null) {
					// null means - ignore the event
					return false;
				}
				if (!(response instanceof Boolean)) {
					// non-boolean objects are ignored and - event accepted
					return true;
				}
				return (Boolean) response;
			} catch (Throwable e) {
				// failures on internal lfs events are not logged
				if (!Constants.INTERNAL_DOMAIN.equals(event.getDomainName())) {
					log.error(String.format("plugin '%s' thrown exception %s", plugin.getName(), e.getMessage()), e);
				}
				// A throwing plugin lets the event through, so a failing filter does not block the
				// flow.
				return true;
			}
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// A node whose plugin could not be found cannot be enabled; the request is turned into
			// false.
			this.enabled = this.plugin != null ? enabled : false;
		}

		@Override
		public Map<String, String> getPivotArgs() {
			return args;
		}

		@Override
		public void setPivotArgs(Map<String, String> args) {
			this.args = args;
		}

		@Override
		public int getPluginID() {
			return pid;
		}

		@Override
		public void setPluginID(int pid) {
			this.pid = pid;
			// Changing the id looks the plugin up again; a null result makes pivotThrough pass
			// every event.
			this.plugin = PluginsManager.getInstance().getPlugin(pid);
		}

	}

}
