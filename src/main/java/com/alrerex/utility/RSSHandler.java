/*
 * Parses RSS XML text into NewsFeedEntity items with a SAX reader. parseXml replaces the static
 * mRssFeedList, sets an entity resolver that yields empty input, and streams the string through
 * XMLTagHandler. The handler creates an entity when each item starts and adds it to that static
 * list when the item ends, so the list must be replaced before each parse. Parse errors are
 * logged, and the items finished before the error are returned.
 */
package com.alrerex.utility;

import com.alrerex.entity.NewsFeedEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler {

	private static final String CLASSNAME = RSSHandler.class.getSimpleName();
	/**
	 * Written by XMLTagHandler and replaced at the start of each parseXml, so a list returned
	 * earlier is not changed by a later parse.
	 */
	public static ArrayList<NewsFeedEntity> mRssFeedList = new ArrayList<NewsFeedEntity>();

	public static ArrayList<NewsFeedEntity> parseXml(String parsedXmlData) {

		try {
			mRssFeedList = new ArrayList<NewsFeedEntity>();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xmlReader = sp.getXMLReader();
			// Never load external entities
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Any external entity or DTD reference resolves to empty text instead of being
					// fetched.
					return new InputSource(new StringReader(""));
				}
			});
			XMLTagHandler handler = new XMLTagHandler();
			xmlReader.setContentHandler(handler);
			// Read as characters, so an encoding named in the XML declaration does not decode the
			// text a second time.
			InputSource iss = new InputSource(new StringReader(parsedXmlData));
			xmlReader.parse(iss);

		} catch (SAXException se) {
			Utility.logError(CLASSNAME, "Rss parseXml", se,"");
		} catch (ParserConfigurationException pce) {
			Utility.logError(CLASSNAME, "Rss parseXml", pce,"");
		} catch (IOException ie) {
			Utility.logError(CLASSNAME, "Rss parseXml", ie,"");
		}
		// After a parse error this still holds every item that closed before it.
		return mRssFeedList;
	}

	/**
	 * Element flags are set by startElement and all cleared by any endElement. isItem is cleared
	 * only when an item ends, so text outside items is ignored.
	 */
	public static class XMLTagHandler extends DefaultHandler {

		private static final String CLASSNAME = RSSHandler.class.getSimpleName() + "." + XMLTagHandler.class.getSimpleName();

		protected StringBuilder characterBuffer = new StringBuilder();
		boolean isTitle = false;
		boolean isItem = false;
		boolean isLink = false;
		boolean isDescription = false;
		boolean isDate = false;
		NewsFeedEntity newsFeedEntity = null;

		StringBuffer bufferDesc, bufferTitle;

		@Override
		public void startDocument() throws SAXException {
			Utility.logVerbose(CLASSNAME,"startDocument","Started parsing");
		}

		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException {
			// SAX may split one element's text into several calls, for example "A &amp; B" into "A
			// ", "&" and " B". Title and description accumulate in buffers, date and link in the
			// entity's own fields.
			String chars = (new String(ch).substring(start, start + length));

			try {
				// Outside an item, such as the channel's own title, text is only logged.
				if (!isItem) {
					if (isTitle) {
						Utility.logVerbose(CLASSNAME,"characters","title f== "+ chars);
					}
				} else {
					if (isDate) {
						Utility.logVerbose(CLASSNAME,"characters","date=="+ chars);
						// Appended so that split chunks join into one value.
						newsFeedEntity.setFeedDate(newsFeedEntity.getFeedDate() + chars);
						Utility.logVerbose(CLASSNAME,"characters","date=="+ newsFeedEntity.getFeedDate());
					} else if (isTitle) {

						// Newlines are dropped from each chunk, and the title is reset trimmed
						// after every chunk, so it always holds the full title read so far.
						bufferTitle.append(chars.replace("\n", ""));

						newsFeedEntity.setFeedTitle(bufferTitle
								.toString().trim());
						Utility.logVerbose(CLASSNAME,"characters","title t=="+ newsFeedEntity.getFeedTitle());

					} else if (isLink) {
						Utility.logVerbose(CLASSNAME,"characters","Link == "+ chars);
						newsFeedEntity.setFeedLink(newsFeedEntity.getFeedLink() + chars);
						Utility.logVerbose(CLASSNAME,"characters","Link == "+ newsFeedEntity.getFeedLink());
					} else if (isDescription) {
							Utility.logVerbose(CLASSNAME,"characters","Description == "+ chars);
							
							 bufferDesc.append(chars);

							Utility.logVerbose(CLASSNAME,"characters","Description == "+ bufferDesc.toString());
							newsFeedEntity.setFeedDescription(bufferDesc
									.toString().trim());
						} 
				}
			} catch (Exception ex) {
				Utility.logError(CLASSNAME, "Rss characters reader", ex,"");
			}
		}

		@Override
		public void startElement(String namespaceURI, String tagName,
				String qName, Attributes attributes) throws SAXException {
			try {
				// Matches on the local name, or on the qualified name from a parser that is not
				// namespace-aware. Buffers and the entity are reset only when an item starts.
				if (tagName.length() == 0) tagName = qName;
				// Flags for tags before the first item are set too, but characters ignores them
				// while isItem is false.
				if (tagName.trim().equals("title")) {
					isTitle = true;
				} else if (tagName.trim().equals("item")) {
					// Fresh buffers per item keep one item's title and description from carrying
					// into the next.
					newsFeedEntity = new NewsFeedEntity();
					bufferDesc = new StringBuffer();
					bufferTitle = new StringBuffer();
					isItem = true;
				} else if (tagName.trim().equals("link")) {
					isLink = true;
				} else if (tagName.trim().equals("description")) {
					isDescription = true;
				} else if (tagName.trim().equals("pubDate")) {
					isDate = true;
				}
			} catch (Exception e) {
				Utility.logError(CLASSNAME, "Rss startElement", e,"");
			}
		}

		@Override
		public void endElement(String namespaceURI, String tagName, String qName)
				throws SAXException {
			try {
				if (tagName.length() == 0) tagName = qName;
				if (tagName.trim().equals("item")) {
					// Items are added in document order.
					mRssFeedList.add(newsFeedEntity);
					isItem = false;
				}

				// Any closing tag ends capture, so text in a description after a nested child
				// element's end tag is not collected.
				isTitle = false;
				isLink = false;
				isDescription = false;
				isDate = false;
			} catch (Exception ex) {
				Utility.logError(CLASSNAME, "Rss endElement", ex,"");
			}
		}

	}
}
