package cn.net.dorrifen.image.client.util;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

/**
 *------------------------------------------------------------------------------<br>
 * 根据文件名/文件/路径 获取XML Document 数据
 * 根据 xml数据 输出 xml document
 *------------------------------------------------------------------------------<br>
 */
public class XmlParseUtil {

	/**
	 * 创建不解析外部实体和外部DTD的SAXReader
	 * @return SAXReader
	 */
	private static SAXReader createSafeReader() {
		// External general and parameter entities and external DTD loading are turned off, so
		// parsing does not fetch outside resources.
		SAXReader reader = new SAXReader();
		try {
			// Feature names are standard SAX URIs; the third is specific to Xerces-based parsers.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持这些特性时沿用默认设置
		}
		// If a feature is unsupported, the reader keeps the parser defaults for the remaining
		// features.
		return reader;
	}

	/**
	 * 根据文件获取xml数据
	 * @param file 文件名
	 * @return dom4j文档类型
	 */
	public static Document getDocumentFromFile(File file)
			throws DocumentException {
		if (null != file) {
			SAXReader reader = createSafeReader();
			// Every public read path goes through the same reader setup, so the entity settings
			// apply to files, strings and URLs alike.
			return reader.read(file);
		} else {
			return null;
		}
	}

	/**
	 * 根据文件获取xml数据
	 * @param filePath 文件路径
	 * @return dom4j文档类型
	 */
	public static Document getDocumentFromFile(String filePath)
			throws DocumentException {
		// Null, empty or whitespace-only paths give null instead of an exception.
		if (trim(filePath).length() > 0) {
			return getDocumentFromFile(new File(filePath));
		} else {
			return null;
		}
	}

	/**
	 * 根据xml字符串获取xml数据
	 * @param string xml特殊格式的字符串
	 * @return dom4j文档类型
	 */
	public static Document string2Document(String string)
			throws DocumentException {
		// Surrounding whitespace is removed before parsing, because text before the XML
		// declaration makes the document invalid; a null string becomes empty and the parse fails.
		return createSafeReader().read(new StringReader(trim(string)));
	}

	/**
	 * 根据URL获取xml数据
	 * @param url url地址
	 * @return dom4j文档类型
	 */
	public static Document getDocumentFromUrl(URL url)
			throws DocumentException {
		if (null != url) {
			SAXReader reader = createSafeReader();
			return reader.read(url);
		} else {
			return null;
		}
	}

	/**
	 * 获取xml数据的根节点信息
	 * @param document xml格式的文档
	 * @return dom4j文档中的根节点元素
	 */
	public static Element getRootElement(Document document) {
		if (null != document) {
			return document.getRootElement();
		} else {
			return null;
		}
	}

	/**
	 * 获取子节点
	 * @param element dom4j文档元素
	 * @param name 子节点名称
	 * @return 子节点元素
	 */
	public static Element getChildElement(Element element, String name) {
		if (null != element) {
			// Returns the first direct child with this name, or null when there is none.
			return element.element(name);
		} else {
			return null;
		}
	}

	/**
	 * 获取子节点
	 * @param element dom4j文档的节点元素
	 * @param name 子节点名称
	 * @return 子元素迭代器
	 */
	public static Iterator<Element> getChildElements(Element element, String name) {
		if (null != element) {
			// Only direct children are iterated, not deeper descendants.
			return element.elementIterator(name);
		} else {
			return null;
		}
	}

	/**
	 * 获取子代元素
	 * @param element dom4j文档中的元素
	 * @return 子代元素迭代器
	 */
	public static Iterator<Element> getDescendantElements(Element element) {
		if (null != element) {
			return element.elementIterator();
		} else {
			return null;
		}
	}

	/**
	 * 获取元素属性
	 * @param element dom4j中的节点元素
	 * @return 元素中属性迭代器
	 */
	public static Iterator<Attribute> getAttrIterator(Element element) {
		if (null != element) {
			return element.attributeIterator();
		} else {
			return null;
		}
	}

	/**
	 * 转换元素为Map,即元素的Attribute转换为map
	 * @param element dom4j中的节点元素
	 * @return 元素属性的Map{属性名=属性值}
	 */
	public static Map<String, String> element2Map(Element element) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<Attribute> attrIter = getAttrIterator(element);
		if (null != attrIter) {
			Attribute attribute = null;
			while (attrIter.hasNext()) {
				attribute = attrIter.next();
				attribute2Map(attribute, map);
			}
			// A null element gives an empty map, never null.
			return map;
		} else {
			return map;
		}
	}

	/**
	 * 转换属性为Map
	 * @param attribute dom4j中的属性元素
	 * @param map 属性元素的Map{key=name,value=value}
	 * @return 属性元素的Map{key=name,value=value}
	 */
	private static Map<String, String> attribute2Map(
			Attribute attribute, Map<String, String> map) {
		// The supplied map is filled in place; a new one is made only when none is given.
		if (null == map) {
			map = new HashMap<String, String>();
		}
		if (null != attribute) {
			String key = attribute.getName();	//获取属性名
			String value = attribute.getValue();	//获取属性值
			// A repeated attribute name overwrites the earlier value.
			map.put(key, value);
		}
		return map;
	}

	/**
	 * 获取子节点属性元素的list{{属性名=属性值}，{属性名=属性值}}
	 * @param element dom4j文档中的元素
	 * @param name  子节点名称
	 * @return 子节点本身属性元素的list,其中map的key=属性名，value=属性值
	 */
	public static List<Map<String, String>> element2ListByName(Element element,
			String name) {
		// Every branch returns a list, so callers never receive null.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (null != element) {
			Iterator<Element> eleIter = getChildElements(element, name);
			if (null != eleIter) {
				Element ele = null;
				while (eleIter.hasNext()) {
					ele = eleIter.next();
					list.add(element2Map(ele));
				}
				return list;
			}else{
				return list;
			}
		}else{
			return list;
		}
	}

	/**
	 * 创建dom4j的UTF-8编码文档,并返回
	 * @return document
	 */
	public static Document createDocument() {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		return document;
	}

	/**
	 * 创建dom4j的UTF-8编码文档,并创建root节点
	 * @return 含root根节点的文档
	 */
	public static Document createDocumentWithRoot() {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		// The root here is lower case, unlike the ROOT default of addDocRootElement.
		document.addElement("root");
		return document;
	}

	/**
	 * 创建dom4j自定义编码文档,并返回
	 * @param encoding 编码格式
	 * @return 无根节点的dom4j文档
	 */
	public static Document createDocument(String encoding) {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding(encoding);
		return document;
	}

	/**
	 * 创建文档默认根节点名：ROOT
	 * @param document dom4j的文档
	 * @return 创建的文档节点
	 */
	public static Element addDocRootElement(Document document) {
		return addDocRootElement(document, "ROOT");
	}

	/**
	 * 创建元素根节点
	 * @param document dom4j的文档
	 * @param rootName 根节点名称
	 * @return 创建的文档节点
	 */
	public static Element addDocRootElement(Document document, String rootName) {
		// A dom4j document holds a single root, so this suits documents that have none yet.
		return document.addElement(rootName);
	}

	/**
	 * 为元素添加直接子元素
	 * @param element dom4j的文档节点
	 * @param childName 为文档节点增加子节点,并返回子节点
	 * @return 添加的子节点
	 */
	public static Element addChildElement(Element element, String childName) {
		return element.addElement(childName);
	}

	/**
	 * 为元素添加子元素,以指定子元素名以及输入值
	 * @param element dom4j的文档元素节点
	 * @param sonEleName 添加的子元素名称
	 * @param sonEleValue 添加子元素值信息
	 * @return 子元素
	 */
	public static Element addSonElement(Element element, String sonEleName,
			String sonEleValue) {
		Element sonEle = element.addElement(sonEleName);
		// Children are added in map iteration order, which a HashMap does not fix.
		sonEle.addText(sonEleValue);
		return sonEle;
	}

	/**
	 * 为元素添加子元素,子元素名为Map中的key,并且子元素值为Map值
	 * @param element dom4j的文档元素节点
	 * @param map 添加的元素Map{属性名=属性值} 
	 * @return 根元素以及生成的子元素
	 */
	public static Element addSonElementFromMap(Element element,
			Map<String, String> map) {
		if (null != map) {
			Iterator<String> iterator = map.keySet().iterator();
			String key = "";
			String value = "";
			while (iterator.hasNext()) {
				key = iterator.next();
				// String.valueOf turns a null map value into the text "null".
				value = String.valueOf(map.get(key));
				addSonElement(element, key, value);
			}
			return element;
		} else {
			return element;
		}
	}

	/**
	 * 为元素添加子元素,在Map中选择指定的key,作为子元素名称,并且子元素值为剩下的值
	 * @param element dom4j的文档元素节点
	 * @param map 添加的元素Map{属性名=属性值}
	 * @param key map中的属性名
	 * @return 根元素以及生成的子元素
	 */
	public static Element addSonElementFromMap(Element element,
			Map<String, String> map, String key) {
		if (null != map) {
			// The value under key becomes the child element's name and the rest of the map becomes
			// its attributes; e.g. {tag=img, id=3} with key "tag" gives <img id="3"/>.
			String value = map.get(key);
			if (null != value) {
				// This removes the entry from the caller's map.
				map.remove(key);
			} else {
				// When the key is absent, the key itself is used as the element name.
				value = key;
			}
			Element sonElement = addChildElement(element, value);
			addEleAttrFromMap(sonElement, map);
		}
		return element;
	}

	/**
	 * 为根元素添加子元素（列表格式，每项为Map数据）
	 * @param element dom4j的文档节点
	 * @param list [{属性名=属性值},{属性名=属性值}]
	 * @param key 指定key中的属性名
	 * @return 根元素以及生成的子元素
	 */
	public static Element addSonElementFromList(Element element,
			List<Map<String, String>> list, String key) {
		if (null != list) {
			for (Map<String, String> map : list) {
				addSonElementFromMap(element, map, key);
			}
			return element;
		} else {
			return element;
		}
	}

	/**
	 * 从列表中获取数据反映为指定名称的element(为根元素添加子元素)
	 * @param element dom4j的文档节点
	 * @param list [{属性名=属性值},{属性名=属性值}]
	 * @param key 指定key中的属性名
	 * @return 根元素以及生成的子元素
	 */
	public static Element addSonElementFromList2ElementName(
			Element element, List<Map<String, String>> list, String key) {
		if (null != list) {
			Element sonElement = null;
			for (Map<String, String> map : list) {
				// One element named key per list entry, each map entry becoming a child element.
				sonElement = addChildElement(element, key);
				addSonElementFromMap(sonElement, map);
			}
			return element;
		} else {
			return element;
		}
	}

	/**
	 * 为元素添加属性
	 * @param element dom4j的文档节点
	 * @param key 元素的属性名
	 * @param value 元素属性值
	 * @return 元素节点
	 */
	public static Element addEleAttribute(Element element, String key,
			String value) {
		element.addAttribute(key, value);
		return element;
	}

	/**
	 * 为元素添加属性
	 * @param element dom4j的文档节点
	 * @param map 元素属性Map{属性名=属性值}
	 * @return 元素节点
	 */
	public static Element addEleAttrFromMap(Element element,
			Map<String, String> map) {
		if (null != map) {
			Iterator<String> iterator = map.keySet().iterator();
			String key = "";
			String value = "";
			while (iterator.hasNext()) {
				key = iterator.next();
				// A null value becomes the attribute text "null".
				value = String.valueOf(map.get(key));
				element.addAttribute(key, value);
			}
			return element;
		} else {
			return element;
		}
	}

	/**
	 * 将dom4j的文档转成String类型
	 * @param document 文档
	 * @return xml 的文档转化的字符串  
	 */
	public static String Document2String(Document document) {
		if (null != document) {
			return document.asXML();
		} else {
			return "";
		}
	}

	/**
	 * 将map转成list,list中的值为map中key对应的value
	 * @param param {key1=value1,key2=value2,key3=value3,key4=......}
	 * @return {{key1,ele1},{key2,ele2},{key3,ele3},{key4,ele4},{keyi,elei}} dom4j 的文档节点集合<br>
	 *      键值对添加到每个element节点
	 */
	public static List<Element> elementFromMap(Map<String, String> param) {
		Element element = null;
		List<Element> es = new ArrayList<Element>();
		for (String key : param.keySet()) {
			// Each key becomes a detached element, ready to be added under a parent; a null value
			// leaves it empty.
			element = new DefaultElement(key);
			if (param.get(key) != null) {
				element.addText(param.get(key));
			}
			es.add(element);
		}
		return es;
	}

	/**
	 * 将元素节点转化为Map
	 * @param felement  传递的元素节点对象
	 * @param map 内部创建的引用
	 */
	public static void elementsToMap(Element felement, Map<String, String> map) {
		List<Element> els = felement.elements();
		for (Element el : els) {
			// Only direct children are read; a repeated name keeps the last text.
			map.put(el.getName(), el.getText());
		}
	}

	/**
	 * 将dom4j类型的节点转换为Map{属性名=属性值}
	 * @param felement  传递的元素节点对象
	 * @return Map{key=name,value=value}
	 */
	public static Map<String, String> elementsToMap(Element felement) {
		Map<String, String> map = new HashMap<String, String>();
		elementsToMap(felement, map);
		return map;
	}

	/**
	 * 将Map转化为document
	 * @param map Map{属性名=属性值}
	 * @return 包含属性的document
	 */
	public static Document mapToDocument(Map<String, String> map) {
		Document doc = createDocument();
		Element root = doc.addElement("root");
		for (Element el : elementFromMap(map)) {
			root.add(el);
		}
		return doc;
	}

	/**
	 * 根据xml数据的节点名称获得map数据
	 * @param doc xml的document数据
	 * @param elementName 节点名称
	 * @return 文档元素的map,{property,value}
	 */
	public static Map<String, String> xmlToMap(Document doc, String elementName) {
		Map<String, String> map = new HashMap<String, String>();
		for (Element el : getXElements(doc, elementName)) {
			map.put(el.getName(), el.getText());
		}
		return map;
	}

	/**
	 * 根据节点名的xml路径获取其中的元素,示例 xml节点为A.xml.B.C 则过滤为xml结构中的B即为"//xml/B"
	 * @param document 要过滤的xml数据
	 * @param nodeName 过滤B="A/xml/B"
	 * @return 过滤的数据
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getXElements(Document document, String nodeName) {
		if (null != document) {
			// The leading // matches the name at any depth, in document order.
			return document.selectNodes("//" + trim(nodeName));
		} else {
			return null;
		}
	}

	/**
	 * 选择单个节点返回 不存在节点或者其它错误返回null
	 * @param document 未过滤的原始数据
	 * @param nodeName 节点名称
	 * @return 过滤后的数据
	 */
	public static Element getXElement(Document document, String nodeName) {

		try {
			// An empty result or null document both end up as null here.
			return getXElements(document, nodeName).get(0);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 根据属性名称获取数据
	 * @param document 未过滤的原始数据
	 * @param attrName 属性名称
	 * @return 过滤后的数据
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getXElemConAttrname(Document document, String attrName) {
		if (null != document) {
			// Selects elements at any depth that have the attribute, whatever its value.
			return document.selectNodes("//*[@" + trim(attrName)+ "]");
		} else {
			return null;
		}
	}

	/**
	 * 根据xpath表达式来获取节点数据
	 * @param document 未过滤的原始数据
	 * @param xpathExpre xpath表达式
	 * @return 过滤后的list数据集合
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getNodeList(Document document,
			String xpathExpre) {
		if (null != document && trim(xpathExpre).length() > 0) {
			return document.selectNodes(xpathExpre);
		}
		// A missing document or blank expression gives an empty list, not null.
		return new ArrayList<Element>();
	}

	/**
	 * 去除字符串首尾空白
	 * @param str 需要处理的字符串
	 * @return 去除首尾空白后的字符串,为null或空时返回空字符串
	 */
	public static String trim(String str) {
		if (str == null || str.length() == 0) {
			return "";
		} else {
			return str.trim();
		}
	}

	/**
	 * 正则表达式过滤
	 * @param reg 正则表达式
	 * @param str 需要进行过滤的字符串
	 * @return 返回过滤结果
	 */
	public static boolean regex(String reg, String str) {
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(trim(str));
		// matches() requires the whole trimmed string to fit, not just a part.
		return matcher.matches();
	}

	/**
	 * 过滤节点是否包含特殊字符
	 * @param str 需要进行过滤的字符串
	 * @return 仅由字母和数字组成返回true,否则返回false
	 */
	public static boolean regexNodeName(String str) {
		// Blank or null input gives false, because + needs at least one character.
		return XmlParseUtil.regex("^[A-Za-z0-9]+$", trim(str));
	}
}
