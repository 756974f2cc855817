/*
 * Resolves named lookups for layout templates against one bound data object, reading it according
 * to a numeric type: a layout or image passed through as is, a single Promotion, or a Vector of
 * Promotions. resolveToken is the entry point; it answers fixed tokens from the value, frame name,
 * event id, progress and whether data is set, and passes tokens of the form get{id} to lookup.
 * Index prefixes inside ids are resolved through the Controller singleton before they are turned
 * into integers, so results depend on that controller's current values.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;
import com.lorvomex.client.model.Promotion;

import java.util.Vector;

public class DataBinding {
  /**
   * Selects how lookup reads data; only 0, 1, 3, 4, 5 and 11 are handled, and any other type makes
   * every lookup return an empty string.
   */
  private int type;
  private Object data;
  private String value;
  private String frameName;
  /**
   * Fixed at construction from this object's hash code and returned for the eventid token;
   * progress is returned as text for the progress token.
   */
  private String eventId;
  private Layout source;
  private int progress;

  public DataBinding (int type) {
    this.type = type;
    progress = 0;
    this.eventId = this.hashCode()+"";
  }

  /**
   * Returns an empty string when no data is bound or when the id matches no rule of the current
   * type; matching rules return whatever the Promotion getters give.
   */
  public Object lookup (String id) {
    if (data == null) {
      return "";
    }

    Object ret = "";

    switch (type) {
      case 3:
        if (id.equals("layout")) {
          ret = data;
        }

        break;

      case 4:
        if (id.equals("image")) {
          ret = data;
        }

        break;

      // Single Promotion: size counts its members extra group, an id ending in _members picks one
      // member, and any other id is read as a property.
      case 0: {
        if (id.equals("size")) {
          Promotion promo = (Promotion) data;

          ret = promo.getExtraGroupSize("members") + "";
        } else if (id.endsWith("_members")) {
          // Only the text before the first underscore serves as the index, and it is resolved
          // through the controller first. Example: i_members resolves i, and a result of 2 returns
          // the third member when at least three exist; otherwise the empty default stays.
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          Vector v = ((Promotion) data).getExtraGroupItems("members");

          if (index < v.size()) {
            ret = (String) v.elementAt(index);
          }
        } else {
          ret = ((Promotion) data).getProperty(id);
        }

        break;
      }

      // Vector of Promotions: size counts the vector, while _title, _savetype, _listid and _size
      // read from the element picked by the resolved prefix; an index at or past the end leaves
      // the empty default.
      case 1: {
        if (id.equals("size")) {
          Vector v = (Vector) data;

          ret = "" + v.size();
        } else if (id.endsWith("_title")) {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          Vector v = (Vector) data;

          if (index < v.size()) {
            ret = ((Promotion) v.elementAt(index)).getProperty("title");
          }
        } else if (id.endsWith("_savetype")) {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          Vector v = (Vector) data;

          if (index < v.size()) {
            ret = ((Promotion) v.elementAt(index)).getProperty("savetype");
          }
        } else if (id.endsWith("_listid")) {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          Vector v = (Vector) data;

          if (index < v.size()) {
            ret = ((Promotion) v.elementAt(index)).getProperty("listid");
          }
        } else if (id.endsWith("_size")) {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          Vector v = (Vector) data;

          if (index < v.size()) {
            Vector list = ((Promotion) v.elementAt(index)).getExtraGroupItems("members");

            ret = list.size() + "";
          }
        } else if (id.endsWith("_members")) {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          String rest = id.substring(underscore + 1);

          underscore = rest.indexOf("_");

          if (underscore != -1) {
            String idx2 = rest.substring(0, underscore);
            int index2 = Controller.toInt(Controller.getInstance().resolveValue(idx2));
            Vector v = (Vector) data;

            if (index < v.size()) {
              Vector list = ((Promotion) v.elementAt(index)).getExtraGroupItems("members");

              if (index2 < list.size()) {
                ret = (String) list.elementAt(index2);
              }

              list = null;
            }

            v = null;
          }
        }

        break;
      }
      
      // Vector of Promotions read by field: i_$~name returns the named property of element i,
      // while i_$name and i_name return its attribute.
      case 11: {
        if (id.equals("size")) {
          Vector v = (Vector) data;

          ret = "" + v.size();
        } else {
          int underscore = id.indexOf("_");
          String idx = id.substring(0, underscore);
          int index = Controller.toInt(Controller.getInstance().resolveValue(idx));
          String field = id.substring(underscore + 1);

          Vector v = (Vector) data;
          if (index < v.size()) {
            Promotion item = (Promotion) v.elementAt(index);
            if (field.startsWith("$~")) {
              ret = item.getProperty(field.substring(2));
            } else {
              if (field.startsWith("$")) {
                ret = item.getAttribute(field.substring(1));
              } else {
                ret = item.getAttribute(field);
              }
            }

            item = null;
          }
        }

        break;
      }

      // Single Promotion with named groups: content returns the object itself, $name an attribute
      // (left empty when null), and $$group.op reads one group, where op is size(), nameAt_k for
      // the item at resolved index k, or getValue_k for the value under resolved name k.
      case 5: {
        if (id.equals("content")) {
          ret = data;
        } else  if (id.charAt(0) == '$') {
            if (id.charAt(1) == '$') {
                // The group name runs from after $$ to the first dot and the rest becomes the
                // operation. Example: $$opts.size() gives group opts and operation size().
                int begin = id.indexOf(".", 1);
                String group = id.substring(2, begin);
                id = id.substring(begin + 1, id.length());
                if ("size()".equals(id)) {
                    ret = "" + ((Promotion) data).getGroupSize(group);
                } else {

                    Vector vec = ((Promotion) data).getGroupItems(group);

                    if (id.startsWith("nameAt_")) {
                        ret = (String) vec.elementAt(Integer.parseInt(Controller.getInstance().resolveValue(id.substring(7))));
                    } else {
                      if (id.startsWith("getValue_")) {
                        String name = Controller.getInstance().resolveValue(id.substring(9));
                        ret = ((Promotion) data).getGroupValue(group, name);
                      }
                    }
                }
            } else {
                String attr = ((Promotion)data).getAttribute(id.substring(1));
                if(attr != null) {
                    ret = attr;
                }
            }
        }

        break;
      }
    }

    return ret;
  }

  public void setSource (Layout source) {
    this.source = source;
  }

  public void setFrameName (String name) {
    this.frameName = name;
  }

  public void setValue (String value) {
    this.value = value;
  }

  /**
   * Prefixes are tried in order and the first match wins; a token matching none of them returns
   * null.
   */
  public String resolveToken (String token) {
    String ret = null;

    if (token.startsWith("TYPE", 0)) {
      return type + "";
    }

    if (
        token.startsWith("getValue", 0) || token.startsWith("getTimerValue", 0) ||
        token.startsWith("getHandlerValue", 0)
    ) {
      ret = value;
    } else if (token.startsWith("getFrameName", 0)) {
      ret = frameName;
    } else if (token.startsWith("available", 0)) {
      ret = availableText();
    } else if (token.startsWith("eventid", 0)) {
      ret = eventId;
    } else if (token.startsWith("progress", 0)) {
      ret = progress + "";
    } else if (token.startsWith("get{", 0)) {
      // The text between the first { and the first } is passed to lookup and its result returned
      // as a string.
      int beg = token.indexOf('{');
      int end = token.indexOf('}');
      String id = token.substring(beg + 1, end);

      ret = (String) this.lookup(id);
    }

    return ret;
  }

  public void setData (Object data) {
    this.data = data;
  }

  /**
   * Reports as the text true or false whether any data is bound, for the available token.
   */
  private String availableText () {
    if (data == null) {
      return "false";
    }

    return "true";
  }

  public void setProgress (int progress) {
    this.progress = progress;
  }
}
