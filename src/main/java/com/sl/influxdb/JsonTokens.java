/*
 * Splits a JSON text into tokens for the parser, which peeks with previewToken and then consumes
 * with consumeToken or assertTokenAndConsume. Both share the read position pos, which only moves
 * forward, and lastValue keeps the text of the last string, number or keyword until the next
 * consume clears it. A token's type is judged from its first non-blank char alone, and the end of
 * the text reads as char 0, which is reported as EOF.
 */
package com.sl.influxdb;

/*************************************************************************
* Tokenizer
*************************************************************************/
public class JsonTokens {
 // Token types
 public static final int EOF = 0;
 public static final int ARRAY_BEGIN = 1;
 public static final int ARRAY_END = 2;
 public static final int OBJECT_BEGIN = 3;
 public static final int OBJECT_END = 4;
 public static final int STRING = 5;
 public static final int COLON = 6;
 public static final int COMMA = 7;
 public static final int NUMBER = 8;
 public static final int KEYWORD = 9;
 /**
  * UNKNOWN covers any first char not listed above, such as an uppercase letter or '+', and
  * consumeToken yields no value for it.
  */
 public static final int UNKNOWN = 10;
 
 // Instance data
 private StringBuffer lastValue = new StringBuffer();
 private char buffer[];
 /**
  * Index of the next unread char in buffer; it is never moved back.
  */
 private int pos;

/*************************************************************************
*
* Purpose: Constructor
*
*************************************************************************/
public JsonTokens(String text)
{
 buffer = text.toCharArray();
 pos = 0;
}

/*************************************************************************
*
* Purpose: previewToken
*
*************************************************************************/
public int previewToken()
{
 char ch = previewChar();
 // Every char up to and including space counts as blank, so tabs and newlines are consumed here;
 // char 0, from either the end of the buffer or a NUL in the text, stops the skip as EOF.
 while(ch <= ' ') {
  if (ch == 0) return EOF;
  consumeChar();
  ch = previewChar();
 }
 switch(ch) {
  case '[': return ARRAY_BEGIN;
  case ']': return ARRAY_END;
  case '{': return OBJECT_BEGIN;
  case '}': return OBJECT_END;
  case '"': return STRING;
  case ':': return COLON;
  case ',': return COMMA;
  // A leading minus or dot makes a NUMBER; true, false and null start with a lowercase letter and
  // fall to KEYWORD below.
  case '-': case '.': return NUMBER;
 }
 if (ch >= '0' && ch <= '9') return NUMBER;
 if (ch >= 'a' && ch <= 'z') return KEYWORD;
 return UNKNOWN;
}

/*************************************************************************
*
* Purpose: getLastValue
*
*************************************************************************/
public String getLastValue()
{
  return lastValue.toString();
}

/*************************************************************************
* consumeToken
*
* Purpose: Consume the next token.  If it is a stirng, number of
*          keyword then the value is returned, otherwise null.
*
*************************************************************************/
public String consumeToken(int type)
{
 // The type is taken as given and not checked against this char, so callers pass the type
 // previewToken just returned.
 char ch = consumeChar();
 while(ch <= ' ') {
   if (ch == 0) return null;
   ch = consumeChar();
 }
 // Cleared before every token, punctuation included, so assertLastValue must run before the next
 // consume.
 lastValue.setLength(0);
 switch(type) {
  // Array and Object brackets carry no value
  case ARRAY_BEGIN: return null;
  case ARRAY_END: return null;
  case OBJECT_BEGIN: return null;
  case OBJECT_END: return null;

  // Punctuation
  case COLON: case COMMA: return null;
  case STRING:
   ch = consumeChar();
   // Reaching the end of the buffer returns char 0, which ends a cut-off string; the caller's next
   // assert then fails on EOF.
   while(ch != '"' && ch != 0) {
     // A backslash is dropped and the char after it kept as is, so \" yields a quote inside the
     // value rather than ending it.
     if (ch == '\\') ch = consumeChar();
     lastValue.append(ch);
     ch = consumeChar();
   }
   return lastValue.toString();
  case NUMBER:
   if (ch == '-') { lastValue.append(ch); ch = consumeChar(); }
   // The digit was already consumed above and later chars are previewed before being consumed, so
   // the char that ends the number stays unread for the next token; for -12.5 the sign, 1, 2,
   // point and 5 are appended and a following comma is left in place.
   if (ch >= '0' && ch <= '9') { lastValue.append(ch); ch = previewChar(); }
   while(ch >= '0' && ch <= '9') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   if (ch == '.') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   while(ch >= '0' && ch <= '9') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   if (ch == 'e' || ch == 'E') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   if (ch == '-' || ch == '+') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   while(ch >= '0' && ch <= '9') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
   return lastValue.toString();
  case KEYWORD:
    // Stops at the first char that is not a lowercase letter, so true followed by a comma gives
    // true.
    lastValue.append(ch); ch = previewChar();
    while(ch >= 'a' && ch <= 'z') { lastValue.append(ch); consumeChar(); ch = previewChar(); }
    return lastValue.toString();
  case UNKNOWN:
    return null;
 }

 return null;
}

/*************************************************************************
*
* Purpose: assertTokenAndConsume
*
*************************************************************************/
public void assertTokenAndConsume(int code, int type)
   throws JsonException
{
  int tokenType = previewToken();
  if (tokenType != type)
    throw new JsonException("Error "+code+": Expecting token "+type+", found "+tokenType);

  // The code goes only into the error text, to tell the call sites apart.
  consumeToken(tokenType);
}

/*************************************************************************
*
* Purpose: assertToken
*
*************************************************************************/
public void assertToken(int type)
   throws JsonException
{
  // Unlike assertTokenAndConsume, this leaves the token unread.
  int tokenType = previewToken();
  if (tokenType != type)
    throw new JsonException("Error expecting token "+type+", found "+tokenType);
}

/*************************************************************************
*
* Purpose: assertLastValue
*
*************************************************************************/
public void assertLastValue(int code, String expecting)
   throws JsonException
{
  if (!expecting.equals(getLastValue()))
    throw new JsonException("Error "+code+": Expecting string "+expecting+", found "+getLastValue());
}

/*************************************************************************
* previewChar
*
* Purpose: Return the current char, but do not advance the position
*          pointer.
*
*************************************************************************/
private char previewChar()
{
  if (pos >= buffer.length) return 0;
  return buffer[pos];
}

/*************************************************************************
* consumeChar()
*
* Purpose: Return the current char and advance the position
*          pointer.
*
*************************************************************************/
private char consumeChar()
{
  if (pos >= buffer.length) return 0;
  return buffer[pos++];
}
} // end of class
