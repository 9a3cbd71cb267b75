package com.tibco.sdk.marshalling;

import com.tibco.sdk.metadata.MClassDescription;

import java.util.Stack;

/**
 * Stack of frames, each holding an element's name, value, class description and path. All
 * accessors work on the top frame, so they throw EmptyStackException when the stack is empty.
 */
public class FrameStack implements ElementStack {

	Stack frames = new Stack();

	public FrameStack() {
	}

	/**
	 * Pushes a frame with an explicit path.
	 */
	public void pushFrame(String name, Object value, MClassDescription d, String path) {
		Frame2 f = new Frame2(name, value, d, path);
		frames.push(f);
	}

	/**
	 * The path of the new frame is the element name.
	 */
	public void pushElement(String name, Object value, MClassDescription d) {
		Frame2 f = new Frame2(name, value, d);
		frames.push(f);
	}

	public void setChild(String name, Object value) {
		// Pushes a new frame rather than changing the top one; its description is null.
		pushElement(name, value, (MClassDescription) null);
	}

	public void setValue(Object value) {
		// Pushes an unnamed frame; setValue2 is the method that replaces the top frame's value in
		// place.
		pushElement((String) null, value, (MClassDescription) null);
	}

	public Object getCurrentObject() {
		Frame2 frame = (Frame2) frames.peek();
		return frame.getValue();
	}

	public String getElementName() {
		Frame2 frame = (Frame2) frames.peek();
		return frame.getName();
	}

	public String getPath() {
		Frame2 frame = (Frame2) frames.peek();
		return frame.getPath();
	}

	public MClassDescription getClassDescription() {
		Frame2 slot = (Frame2) frames.peek();
		return (slot.getDescription());
	}

	public void setName(String name) {
		Frame2 frame = (Frame2) frames.peek();
		frame.setName(name);
	}

	public void setPath(String path) {
		Frame2 frame = (Frame2) frames.peek();
		frame.setPath(path);
	}

	public void setValue2(Object value) {
		Frame2 frame = (Frame2) frames.peek();
		frame.setValue(value);
	}

	public void setDescription(MClassDescription description) {
		Frame2 frame = (Frame2) frames.peek();
		frame.setDescription(description);
	}

	/**
	 * The stack must not be empty; pop on an empty stack throws.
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

	@Override
	public void finalize() throws Throwable {
		clearStack();
		frames = null;
	}

	/**
	 * One stack entry. Without an explicit path, the path is the element name.
	 */
	class Frame2 {

		private String name;
		private String path;
		private Object value;
		private MClassDescription description;

		public Frame2(String name, Object value, MClassDescription d, String path) {
			this.name = name;
			this.value = value;
			this.description = d;
			this.path = path;
		}

		public Frame2(String name, Object value, MClassDescription d) {
			this.name = name;
			this.value = value;
			this.description = d;
			// For example, name "order" gives path "order" until setPath changes it.
			this.path = name;
		}

		public Frame2(String name, Object value) {
			this(name, value, null);
		}

		public Frame2(Object value) {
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
