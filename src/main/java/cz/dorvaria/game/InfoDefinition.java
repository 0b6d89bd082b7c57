/*
 * Holds the single, eagerly created list of AppItem entries that loadFromXml builds from an XML
 * document. Every app element anywhere in the document becomes one AppItem, in document order,
 * made from its name, img and pckg attributes and its whole text content. getItems then returns
 * that list.
 */
package cz.dorvaria.game;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InfoDefinition {


    private static InfoDefinition mInstance = new InfoDefinition();
    private ArrayList<AppItem> mItems = new ArrayList<AppItem>();

    public static InfoDefinition getInstance(){
        return mInstance;
    }

    private InfoDefinition(){}

    public void loadFromXml(Context ctx, InputStream xml, GameInfoActivity.LoadInfoDefinitionTask pr
    ) throws ParserConfigurationException, SAXException, IOException {
        // Empties the list first, so each load replaces the previous entries instead of adding to
        // them.
        clearAllData();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // parse a InputStream
        final Document dom = builder.parse(xml);

        Node n;
        Element e;

        NodeList nodes = dom.getElementsByTagName("app");
        for (int i = 0; i < nodes.getLength(); i  += 1) {
            n = nodes.item(i);
            if (n instanceof Element) {
                e = (Element)n;

                // Absent attributes reach AppItem as empty strings, which is what getAttribute
                // returns for missing ones.
                AppItem item = new AppItem(ctx,
                        e.getAttribute("name"), e.getAttribute("img"), e.getAttribute("pckg"), e.getTextContent());
                        mItems.add(item);
            }
        }

    }

    private void clearAllData() {
        mItems.clear();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<AppItem> getItems() {
        return mItems;
    }

}
