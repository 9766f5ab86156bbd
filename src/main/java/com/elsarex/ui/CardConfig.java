/*
 * Turns card XML into a list of ConfigBean objects, each holding Card objects that hold Pic
 * objects, all filled from element attributes. readXML runs a SAX parse with XMLContentHandler,
 * which creates an object when a server, card or pic element opens and adds it to its parent when
 * it closes. Text content is ignored. Elements must nest as server, card, pic: a card outside a
 * server or a pic outside a card meets a null parent, and readXML then returns null.
 */
package com.elsarex.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CardConfig {
	
	/**
	 * Parses the card config and closes the stream. Returns null on any parse or read error.
	 */
	public List<ConfigBean> readXML (InputStream inStream) {
		List<ConfigBean> config = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler reads localName, which the parser fills only when namespace-aware.
			spf.setNamespaceAware(true);
			try {
				// Turns off loading of the external general and parameter entities that a DOCTYPE
				// can name.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features; keep its defaults
			}
            SAXParser saxParser = spf.newSAXParser();
            XMLContentHandler handler = new XMLContentHandler();
            saxParser.parse(inStream, handler);
            // For <server type="t" host="h"><card name="A"><pic lang="l" src="u"/></card></server>
            // the result is one ConfigBean with one Card holding one Pic.
            config = handler.getConfig();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                // nothing left to read
            }
        }
        
        return config;
	}
	
	public class XMLContentHandler extends DefaultHandler {
		private List<ConfigBean> configs = null;
		private String tagName = null;
		private ConfigBean currentConfig;
		private Card currentCard;
		private Pic currentPic;
		
		public List<ConfigBean> getConfig(){
            return configs;
        }
		
		 @Override
		 public void startDocument() throws SAXException {
	            // The list is created fresh at each document start, so each parse returns only its
	            // own servers.
	            configs = new ArrayList<ConfigBean>();
	     }
		 
		 @Override
	     public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			 // A missing attribute leaves its field null, since getValue returns null for it;
			 // other element names only update tagName.
			 if(localName.equals("server")) {
				 currentConfig = new ConfigBean();
				 currentConfig.type = atts.getValue("type");
				 currentConfig.host = atts.getValue("host");
			 }
			 else if(localName.equals("card")) {
				 currentCard = new Card();
				 currentCard.name = atts.getValue("name");
			 }
			 else if(localName.equals("pic")){
				 currentPic = new Pic();
				 currentPic.lang = atts.getValue("lang");
				 currentPic.src = atts.getValue("src");
			 }
	            this.tagName = localName;
		 }
		 
		 @Override
	     public void characters(char[] ch, int start, int length) throws SAXException {

	     }
	 
		 @Override
	     public void endElement(String uri, String localName, String name) throws SAXException {
			 // Each closing tag adds the current object to its parent's list and clears it.
			 if(localName.equals("server")) {
				 configs.add(currentConfig);
				 currentConfig = null;
			 }
			 else if(localName.equals("card")){
				 currentConfig.cards.add(currentCard);
				currentCard = null;
			 }
			 else if(localName.equals("pic")) {
				 currentCard.pics.add(currentPic);
				 currentPic = null;
			 }
	                this.tagName = null;
	      }
	}
}
