/*
 * Serves GET /site/version by reading version.xml from the classpath and echoing each direct child
 * of its root element as a name:text line inside a pre block. For example, a root holding
 * <name>core</name> gives <pre>name:core followed by the line separator and </pre>. On any read or
 * parse error, the stack trace is printed and the text built so far is returned.
 */
package com.tordelin.core.controller;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Description: 获取本节点版本内容</p> /site/version
 */
@RestController
@RequestMapping("/site")
public class Controller {
    /**
     * This is the platform line separator, so each echoed line ends with \r\n on Windows and \n
     * elsewhere.
     */
    private static String separator = System.getProperty("line.separator");

    @RequestMapping(value = "/version", method = RequestMethod.GET)
    @ResponseBody
    public String print() {
        StringBuffer sb = new StringBuffer();
        sb.append("<pre>");
        Resource resource = new ClassPathResource("version.xml");
        // try-with-resources closes the classpath stream whether or not parsing succeeds.
        try (InputStream is = resource.getInputStream()) {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(is);
            Element root = doc.getRootElement();
            List<Element> elementList = root.elements();
            Iterator<Element> iterator = elementList.iterator();
            while (iterator.hasNext()) {
                Element element = iterator.next();
                sb.append(element.getName());
                sb.append(":");
                sb.append(element.getText());
                sb.append(separator);
            }
            sb.append("</pre>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
