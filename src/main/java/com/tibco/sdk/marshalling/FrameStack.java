/*
 * Keeps a last-in, first-out stack of frames, each holding an element name, a path, a value and a
 * class description. The push methods add a frame, and every getter and setter reads or changes
 * only the top frame through peek. These must therefore be called with at least one frame pushed,
 * since java.util.Stack.peek throws EmptyStackException on an empty stack. popElement removes one
 * frame and clearStack removes them all.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.metadata.MClassDescription;

import java.util.Stack;

public class FrameStack implements ElementStack {

	Stack frames = new Stack();

	public FrameStack() {
	}

	/**
	 * Unlike pushElement, takes the path explicitly instead of copying the name into it.
	 */
	public void pushFrame(String name, Object value, MClassDescription description, String path) {
		Frame frame = new Frame(name, value, description, path);
		frames.push(frame);
	}

	public void pushElement(String name, Object value, MClassDescription description) {
		Frame frame = new Frame(name, value, description);
		frames.push(frame);
	}

	/**
	 * Adds a new top frame with no class description rather than altering the current frame; the
	 * new frame's path equals the name.
	 */
	public void setChild(String name, Object value) {
		pushElement(name, value, (MClassDescription) null);
	}

	public void setValue(Object value) {
		// Pushes an unnamed frame; setCurrentValue is the method that replaces the top frame's value in
		// place.
		pushElement((String) null, value, (MClassDescription) null);
	}

	public Object getCurrentObject() {
		Frame frame = (Frame) frames.peek();
		return frame.getValue();
	}

	public String getElementName() {
		Frame frame = (Frame) frames.peek();
		return frame.getName();
	}

	public String getPath() {
		Frame frame = (Frame) frames.peek();
		return frame.getPath();
	}

	public MClassDescription getClassDescription() {
		Frame slot = (Frame) frames.peek();
		return (slot.getDescription());
	}

	public void setName(String name) {
		Frame frame = (Frame) frames.peek();
		frame.setName(name);
	}

	public void setPath(String path) {
		Frame frame = (Frame) frames.peek();
		frame.setPath(path);
	}

	public void setCurrentValue(Object value) {
		Frame frame = (Frame) frames.peek();
		frame.setValue(value);
	}

	public void setDescription(MClassDescription description) {
		Frame frame = (Frame) frames.peek();
		frame.setDescription(description);
	}

	/**
	 * Removes only the top frame; popping an empty stack throws EmptyStackException.
	 */
	public synchronized void popElement() {
		frames.pop();
	}

	public void clearStack() {
		while (!frames.empty()) {
			frames.pop();
		}
	}

	public boolean isEmpty() {
		return frames.empty();
	}

	/**
	 * Empties the stack and drops the reference when the collector finalizes this object.
	 */
	@Override
	public void finalize() throws Throwable {
		clearStack();
		frames = null;
	}

	/**
	 * One stack entry whose four fields all stay mutable through setters; the three-, two- and
	 * one-argument constructors copy the name into the path, so the path starts null when the name
	 * is null.
	 */
	class Frame {

		private String name;
		private String path;
		private Object value;
		private MClassDescription description;

		public Frame(String name, Object value, MClassDescription description, String path) {
			this.name = name;
			this.value = value;
			this.description = description;
			this.path = path;
		}

		public Frame(String name, Object value, MClassDescription description) {
			this.name = name;
			this.value = value;
			this.description = description;
			this.path = name;
		}

		public Frame(String name, Object value) {
			this(name, value, null);
		}

		public Frame(Object value) {
			this(null, value, null);
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public void setDescription(MClassDescription description) {
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public Object getValue() {
			return value;
		}

		public MClassDescription getDescription() {
			return description;
		}
	}
}
