/*
 * Reads scheduler settings from a parsed XML configuration document into the shared FiberSettings
 * instance. parse looks up one attribute at a time on the first "scheduler" element through
 * getAttributeValue, checks the value and passes it to the matching setter. A missing element or
 * attribute leaves that setting at its default without a message. A value that fails to parse or
 * fails its range check also keeps the default and logs a warning. Each setting has its own try
 * block, so one bad attribute does not stop the others from being applied.
 */
package san.core.fiber.settings;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.strategy.StrategyManager;

/**
 * pravidla :
 *  - kazdy element ktory neexistuje alebo obsahuje neplatnu hodnotu ponecha defaultnu hodnotu,
 *    pri neplatnej hodnote je vypisane warn upozornenie
 */
public class FiberConfigFileParser {
	private static final Logger logger = FiberLoggerFactory.getStartupLogger();

	/**
	 * Looks only at the first element with the given tag and returns null when that element or the
	 * attribute is missing, so callers treat null as "keep the default". Whitespace around the
	 * value is trimmed, so " 4 " parses as 4.
	 */
	private static String getAttributeValue(Document document, String tagName, String attributeName) {
		NodeList nodeList = document.getElementsByTagName(tagName);
		Node node = nodeList.item(0);
		if(node == null) {
			return null;
		}
		NamedNodeMap namedNodeMap = node.getAttributes();
		Node attributeNode = namedNodeMap.getNamedItem(attributeName);
		if(attributeNode == null) {
			return null;
		}
		return attributeNode.getNodeValue().trim();
	}

	/**
	 * Must run after the document is parsed and before any code reads FiberSettings, because each
	 * setter overwrites a default in place.
	 */
	public static void parse(Document document) {
		FiberSettings fiberSettings = FiberSettings.getInstance();
		String value;

		try {
			value = getAttributeValue(document, "scheduler", "virtualCPUCount");
			if(value != null) {
				// A non-numeric value such as "4.5" or an empty attribute throws
				// NumberFormatException, which the catch below turns into a warning.
				int intValue = Integer.parseInt(value);
				// Zero or a negative count is rejected the same way as unparsable text: "0" throws
				// here, is caught, and the default count stays.
				if(intValue < 1) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setVirtualCPUCount(intValue);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> virtualCPUCount");
		}

		try {
			value = getAttributeValue(document, "scheduler", "maxCapsulesRunning");
			if(value != null) {
				int intValue = Integer.parseInt(value);
				if(intValue < 1) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setMaxCapsulesRunning(intValue);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> maxCapsulesRunning");
		}

		try {
			value = getAttributeValue(document, "scheduler", "schedulerSleepInterval");
			if(value != null) {
				long longValue = Long.parseLong(value);
				// Zero is accepted for sleep intervals, while counts and the port require at least
				// 1.
				if(longValue < 0) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setSchedulerSleepInterval(longValue);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> schedulerSleepInterval");
		}

		try {
			value = getAttributeValue(document, "scheduler", "schedulerStrategy");
			if(value != null) {
				// The name is matched case-insensitively but stored exactly as written, for
				// example "roundrobinstrategy". StrategyManager.getStrategy also ignores case, so
				// the stored name still resolves.
				if(!StrategyManager.isStrategyNameValid(value)) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setSchedulerStrategy(value);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> schedulerStrategy");
		}

		try {
			value = getAttributeValue(document, "scheduler", "deadlockDetectorEnabled");
			if(value != null) {
				// Boolean.parseBoolean does not throw. Any text other than "true" in any letter
				// case gives false, so a value like "yes" turns the detector off and logs no
				// warning.
				fiberSettings.setDeadlockDetectorEnabled(Boolean.parseBoolean(value));
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> deadlockDetectorEnabled");
		}

		try {
			value = getAttributeValue(document, "scheduler", "deadlockDetectorSleepInterval");
			if(value != null) {
				long longValue = Long.parseLong(value);
				if(longValue < 0) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setDeadlockDetectorSleepInterval(longValue);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> deadlockDetectorSleepInterval");
		}

		try {
			value = getAttributeValue(document, "scheduler", "fiberInfoHttpPort");
			if(value != null) {
				int intValue = Integer.parseInt(value);
				// Only a lower bound is checked here, so any value of 1 or more is stored as
				// given.
				if(intValue < 1) {
					throw new IllegalArgumentException();
				}
				fiberSettings.setFiberInfoHttpPort(intValue);
			}
		}
		catch (Exception e) {
			logger.warn("CFG - configuration file parse error at tag scheduler -> fiberInfoHttpPort");
		}
	}

}
