/*
 * Reads the fields of an RTF template, fills them from a map, and removes the minus signs from
 * control words.
 */
package com.lanlaria.utils.letter;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class LetterUtilsTest
{
	/**
	 * The template has three fields, two named Name and one named Ref. The escaped braces around x
	 * are not a field. The control word paperh-16838 is there for unMinus.
	 */
	private static final String TEMPLATE = "{\\rtf1\\paperh-16838 Dear {\\field\\fldmuli{\\fldinst{\\b Name}}{\\fldrslt{\\b Sir}}},"
		+ " ref {\\field\\fldmuli{\\fldinst{Ref}}{\\fldrslt{none}}} \\{x\\} {\\field\\fldmuli{\\fldinst{Name}}{\\fldrslt{Sir}}}.}";

	@Test
	public void fieldsAreFilledWithValuesOrTheirAlternatives()
	{
		LetterField[] fields = LetterUtils.templateFields(TEMPLATE);
		assertEquals(3, fields.length);
		assertEquals(2, LetterUtils.uniqueFields(fields).size());

		HashMap values = new HashMap();
		values.put("Name", "Ann");
		// Name becomes Ann and keeps the \b from its instruction. Ref has no value, so it takes
		// its result text, none.
		assertEquals("{\\rtf1\\paperh-16838 Dear \\b Ann, ref none \\{x\\} Ann.}", LetterUtils.populateLetter(TEMPLATE, fields, values));
		// The first 23 characters are enough to show that paperh-16838 becomes paperh16838.
		assertEquals("{\\rtf1\\paperh16838 Dear", LetterUtils.unMinus(TEMPLATE).substring(0, 23));
	}
}
