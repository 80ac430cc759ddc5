/*
 * Adapts a simple callback into a tag handler that gathers one element's data and delivers it when
 * the element closes. start keeps the attributes, characters keeps the one non-blank text section,
 * and end passes both to the handler. The narrower constructors wrap callbacks that need only the
 * attributes, only the text or nothing into the general two-argument form. An optional factory
 * supplies handlers for child tags.
 */
package com.lanmeno.xml.sax.stack;

import com.lanmeno.xml.sax.Attributes;
import com.lanmeno.xml.sax.Characters;

import org.xml.sax.SAXException;

public final class LambdaTagHandler extends DefaultTagHandler {
	private final Handler handler;
	private final ChildTagFactory childTagFactory;

	private Attributes attributes;
	private Characters chars;

	public LambdaTagHandler(final Handler handler) {
		this.handler = handler;
		// Without a factory, getChildTagHandler returns null for every child tag.
		this.childTagFactory = null;
	}

	public LambdaTagHandler(final Handler handler, final ChildTagFactory childTagFactory) {
		this.handler = handler;
		this.childTagFactory = childTagFactory;
	}

	public LambdaTagHandler(final AttributesOnlyHandler attribHandler) {
		// Wraps the attributes-only callback and drops the text, so it reaches the two-argument
		// constructor as a Handler.
		this((attribs, chars) -> attribHandler.process(attribs));
	}

	public LambdaTagHandler(final AttributesOnlyHandler attribHandler, final ChildTagFactory childFactory) {
		this((attribs, chars) -> attribHandler.process(attribs), childFactory);
	}

	public LambdaTagHandler(final CharsOnlyHandler charsHandler) {
		this((attribs, chars) -> charsHandler.process(chars));
	}

	public LambdaTagHandler(final CharsOnlyHandler charsHandler, final ChildTagFactory childFactory) {
		this((attribs, chars) -> charsHandler.process(chars), childFactory);
	}

	public LambdaTagHandler(final MarkerHandler markerHandler) {
		this((attribs, chars) -> markerHandler.process());
	}

	public LambdaTagHandler(final MarkerHandler markerHandler, final ChildTagFactory childFactory) {
		this((attribs, chars) -> markerHandler.process(), childFactory);
	}

	@Override
	public void start(final Tag tag, final Attributes attributes) throws Exception {
		// Held until end so that the handler gets the attributes and the text in one call.
		this.attributes = attributes;
	}

	@Override
	public TagHandler getChildTagHandler(final Tag tag) throws Exception {
		return childTagFactory != null ? childTagFactory.getChildTagHandler(tag) : null;
	}

	@Override
	public void characters(final Characters chars) throws Exception {
		// Whitespace-only sections, such as indentation between child tags, are skipped. Only one
		// non-blank section is allowed, and a second one throws SAXException.
		if (chars.trim().isEmpty()) return;
		if (this.chars != null) {
			throw new SAXException("Expected a single char section");
		}
		this.chars = chars;
	}

	@Override
	public void end(final Tag tag) throws Exception {
		// chars stays null when the element had no non-blank text.
		handler.process(attributes, chars);
	}

	@FunctionalInterface
	public interface Handler {
		void process(Attributes attributes, Characters chars) throws Exception;
	}

	@FunctionalInterface
	public interface AttributesOnlyHandler {
		void process(Attributes attributes) throws Exception;
	}

	@FunctionalInterface
	public interface CharsOnlyHandler {
		void process(Characters chars) throws Exception;
	}

	@FunctionalInterface
	public interface MarkerHandler {
		void process() throws Exception;
	}

	@FunctionalInterface
	public interface ChildTagFactory {
		/**
		 * Returns the handler for a child tag of the element this handler covers.
		 */
		TagHandler getChildTagHandler(final Tag tag);
	}
}
