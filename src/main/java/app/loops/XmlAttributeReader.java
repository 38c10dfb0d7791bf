/*
 * Adapts an XmlPullParser to the Translator interface by answering each key with the same-named
 * attribute of the parser's current element.
 */
package app.loops;

import app.model.Translator;

import org.xmlpull.v1.XmlPullParser;

// Reads attribute values of the parser's current element
public final class XmlAttributeReader implements Translator {

  public final int kind;

  public final XmlPullParser parser;

  public XmlAttributeReader(XmlPullParser parser, int kind) {
    this.kind = kind;
    this.parser = parser;
  }

@Override
public final String translate(String key) {
  
  
  
  // Every kind, and through default any value outside 0–6, reads the attribute with no namespace;
  // the parser gives null when it is absent.
  switch (kind) {
        default:
        case 0: return parser.getAttributeValue(null, key);
        case 1: return parser.getAttributeValue(null, key);
        case 2: return parser.getAttributeValue(null, key);
        case 3: return parser.getAttributeValue(null, key);
        case 4: return parser.getAttributeValue(null, key);
        case 5: return parser.getAttributeValue(null, key);
        case 6: return parser.getAttributeValue(null, key);
       }
}
}
