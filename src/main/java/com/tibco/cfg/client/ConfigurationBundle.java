package com.tibco.cfg.client;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * This abstract class describes the internationalization capabilities and
 * facilities provided by the Configuration Console. The class builds upon the
 * <code> java.util.ResourceBundle </code> class, and adds support for
 * <code> KeyStroke </code> objects, and <code> ImageIcon </code> objects.
 * 
 * <P>
 * Sub-classes of this class describe strings, icons, keys, and other resources
 * more conveniently than can be represented as a <code>
 * java.util.ResourceBundle </code>
 * 
 * <blockquote><PRE>
 *  String[][] contents = {
 *
 *	// Key names are from "java.awt.event.KeyEvent" class
 *	// Shortcuts defined by KeyEvent Virtual Key
 *
 *	// Action labels                      Type
 *	{"s",   "label.command",              "Command"},
 *
 *	// Action accelerators                Type  Shortcut
 *	{"k",   "key.undo",                   "CTRL  Z"},
 *
 *	// Action short descriptions          Type
 *	{"s",   "description.commentOut",     "Comment out the code"},
 * 
 *	// Action long descriptions           Type  Text resource
 *	{"t",   "description.commentOut.html","commentOut.html"},
 * 
 *	// Action icons                       Type  Image resource
 *	{"i",   "icon.undo",                  "Undo.gif"},
 *	{"c",   "char.undo",                   "B"},
 * 
 *	// Menu labels                        Type
 *	{"c",   "mnemonic.configuration",     "C"},
 *	{"s",   "label.configuration",        "Configuration"},
 *  }
 *
 *  public class DefaultBundle extends ConfigurationBundle {
 *		protected String[][] getContents() { return contents; }
 *  }
 *
 *  DefaultBundle bundle = new DefaultBundle();
 *
 *  Object label = bundle.getObject("label.command");
 *
 *  KeyStroke key = bundle.getKeyStroke("key.undo");
 *
 *  String description = bundle.getString("description.commentOut");
 * 
 *  ImageIcon icon = bundle.getIcon("icon.undo");
 *
 * </PRE></blockquote>
 * 
 * @see java.util.ResourceBundle
 * 
 */
public abstract class ConfigurationBundle extends ResourceBundle {
  private static final boolean debug = false;
  
  /**
   * Created together with contents on first access and holds resolved objects by interned key.
   * Lookups that resolve to null are never stored, so a missing key or unreadable resource is
   * scanned for again on every request.
   */
  private Hashtable cache;
  /**
   * Rows of {type, key, value} from getContents(). Types and keys are compared with ==, so they
   * must be string literals or interned strings; a row built at runtime without interning never
   * matches.
   */
  private String[][] contents;

  /**
   * Returns null when no row resolves, which lets ResourceBundle.getObject fall back to the parent
   * bundle before it throws MissingResourceException.
   */
  public final Object handleGetObject(final String key) {
    // Found object, if any
    Object object = null;

    // Load contents, if needed
    if (contents == null)
      loadContents();
    // Return cached object, if any
    Object cachedObject = cache.get(key);
    // Hashtable reads synchronize on their own, so a hit returns without taking the bundle lock; a
    // miss is checked again under the lock before scanning.
    if (cachedObject != null)
      object = cachedObject;
    else {
      // Synchronize and optimize
      synchronized (this) {
        cachedObject = cache.get(key);
        if (cachedObject != null)
          object = cachedObject;
        else {
          // Intern key
          final String theKey = key.intern();

          // Loop on contents
          for (int index = 0; index < contents.length; index++)
            // Find matching key
            if (contents[index][1] == theKey) {
              // Get type/value
              final String ckey = contents[index][0];
              // Only the first row with a matching key is used, even when it is invalid or its
              // resource fails to load; later rows with the same key are never reached.
              final String cvalue = contents[index][2];

              // Discard invalid contents
              if (ckey == null || cvalue == null)
                break;

              // Parse tagged entries
              if (ckey == "s")
                // String
                object = cvalue;
              else if (ckey == "i") {
                // Lookup icon
                final URL url = getClass().getResource(cvalue);
                // getResource resolves a relative name against the package of the concrete
                // subclass; a missing image leaves the result null.
                if (url != null)
                  object = new ImageIcon(url);
              } else if (ckey == "c")
                // Character
                object = new Character(cvalue.charAt(0));
              else if (ckey == "k")
                // Keystroke
                object = parseKeyStroke(cvalue);
              else if (ckey == "t") {
                // Text read from a resource
                final InputStream stream = getClass().getResourceAsStream(
                    cvalue);
                // A missing resource or any read failure yields null. The bytes are decoded with
                // the platform default charset.
                if (stream != null)
                  try {
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    final byte[] raw = new byte[1024];
                    int n;

                    // Read stream
                    while ((n = stream.read(raw)) != -1)
                      buf.write(raw, 0, n);

                    // Return text
                    object = new String(buf.toByteArray());
                  } catch (final Throwable t) {
                    t.printStackTrace();
                  }
              }

              // Save in cache, if any
              if (object != null)
                cache.put(theKey, object);
              
              // Quick exit
              break;
            }
        }
      }
    }

    // Return found object, if any
    return object;
  }

  /**
   * Union of parent and local keys with no duplicates, in no defined order; a local key is listed
   * even when its row would resolve to null.
   */
  public Enumeration getKeys() {
    // Load contents, if needed
    if (contents == null)
      loadContents();

    // Get superiors keys
    final HashSet keys = new HashSet();
    if (parent != null)
      for (Enumeration enumeration = parent.getKeys(); enumeration.hasMoreElements();)
        keys.add(enumeration.nextElement());

    // Add local keys
    for (int index = 0; index < contents.length; index++)
      keys.add(contents[index][1]);

    // Build enumeration of all keys
    final Iterator iter = keys.iterator();
    final Enumeration enumeration = new Enumeration() {
      public boolean hasMoreElements() {
        return iter.hasNext();
      }

      public Object nextElement() {
        return iter.next();
      }
    };

    // Return result
    return enumeration;
  }

  /**
	 * Gets the character with the specified key in this bundle.
	 * @param key The key
	 * @return The character
	 */
  public char getChar(final String key) {
    return ((Character) getObject(key)).charValue();
  }

  /**
	 * Gets the <code> Character </code> with the specified key in this bundle.
	 * @param key The key
	 * @return The <code> Character </code>
	 */
  public Character getCharacter(final String key) {
    return (Character) getObject(key);
  }

  /**
	 * Gets the <code> ImageIcon </code> with the specified key in this bundle.
	 * @param key The key
	 * @return The <code> ImageIcon </code>
	 */
  public ImageIcon getIcon(final String key) {
    return (ImageIcon) getObject(key);
  }

  /**
	 * Gets the <code> ImageIcon </code> with the specified key in this bundle.
	 * @param key The icon's key
	 * @return The <code> ImageIcon </code>
	 */
  public ImageIcon getImageIcon(final String key) {
    return (ImageIcon) getObject(key);
  }

  /**
	 * Gets the <code> KeyStroke </code> with the specified key in this bundle.
	 * @param key The key
	 * @return The <code> KeyStroke </code>
	 */
  public KeyStroke getKeyStroke(final String key) {
    return (KeyStroke) getObject(key);
  }

  /**
   * Called once per bundle, on the first lookup or key listing. Types are s for a string, i for an
   * icon, c for the first character of the value, k for a keystroke and t for the text of a
   * resource.
   */
  protected abstract String[][] getContents();

  /**
   * Whitespace-separated tokens: ALT, CTRL, META and SHIFT add modifiers, a one-character token
   * sets the key, and VK_ names are looked up on KeyEvent. A nonzero VK_ code wins over a
   * character, and the last token of each kind wins.
   */
  private KeyStroke parseKeyStroke(final String string) {
    // Declare scratch
    int code = 0;
    // A character ends up in getKeyStroke(int, int) as a key code, since char widens to int before
    // boxing is tried. For "CTRL Z", c = 'Z' = 90 = VK_Z and modifiers = CTRL_MASK; uppercase
    // letters and digits match their own VK codes.
    char c = KeyEvent.CHAR_UNDEFINED;
    int modifiers = 0;

    // Return KeyStroke
    KeyStroke key = null;

    // Parse string
    for (final StringTokenizer tokens = new StringTokenizer(string); tokens
        .hasMoreTokens();) {
      // Get token as interned string
      final String token = tokens.nextToken().intern();

      // Handle token
      if (token.length() == 1)
        c = token.charAt(0);
      else if (token == "ALT")
        modifiers |= KeyEvent.ALT_MASK;
      else if (token == "CTRL")
        modifiers |= KeyEvent.CTRL_MASK;
      else if (token == "META")
        modifiers |= KeyEvent.META_MASK;
      else if (token == "SHIFT")
        modifiers |= KeyEvent.SHIFT_MASK;
      else if (token.startsWith("VK_")) {
        // Lookup VK_xxx token in "java.awt.event.KeyEvent"
        try {
          // The field is static, so the object argument is ignored; an unknown or non-int name is
          // skipped silently and keeps any earlier code.
          final Field code_ = KeyEvent.class.getDeclaredField(token);
          code = code_.getInt(KeyEvent.class);
        } catch (final Throwable t) {
        }
      }
    }

    // Create key stroke
    if (code != 0)
      key = KeyStroke.getKeyStroke(code, modifiers);
    else if (c != '\0')
      key = KeyStroke.getKeyStroke(c, modifiers);

    // Return key
    return key;
  }

  /**
   * cache is assigned before contents because callers test only contents before they use cache.
   */
  private synchronized void loadContents() {
    if (contents == null) {
      // Setup cache
      cache = new Hashtable();

      // Load contents
      contents = getContents();
    }
  }
}
