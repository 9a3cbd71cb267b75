/*
 * Groups same-named iterators so that one addIteration call yields a TemplateList with one new
 * template per grouped iterator, in insertion order. AbstractTemplate's default handler then picks
 * each iterator's entry by its position among them.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents multiple embedded TemplateIterators with the same name which
 * should be issued as a unit.
 */
public class TemplateIteratorList extends TemplateIteratorImpl {
  private List iterators = new ArrayList(11);

  public TemplateIteratorList(TemplateIterator t1, TemplateIterator t2) {
    // Name and content come from the first iterator.
    super(t1.getName(), t1.toString());
    iterators.add(t1);
    iterators.add(t2);
  }

  public void add(TemplateIterator t) {
    iterators.add(t);
  }

  public Template addIteration() {
    TemplateList tl = new TemplateList();
    for (int i = 0; i < iterators.size(); ++i) {
      tl.add(((TemplateIterator) iterators.get(i)).addIteration());
    }
    return tl;
  }

  public List getTemplateIterators() {
    return Collections.unmodifiableList(iterators);
  }
}
