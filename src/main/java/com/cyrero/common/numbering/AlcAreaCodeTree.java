package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * <code>AlcAreaCodeTree</code> implements a character tree which help to insert area codes
 * and help to extract it from the national number.
 */
public class AlcAreaCodeTree
{
	/**
	 * Shared by all instances; debug text is built only when debug logging is on.
	 */
	static Logger log = Logger.getLogger(AlcAreaCodeTree.class.getName());

	/**
	 * Holds every inserted area code; all lookups go through it.
	 */
	private AlcCharsTree	charTree;

	/**
	 * Constructor
	 * 
	 */
	public AlcAreaCodeTree()
	{
		if (log.isDebugEnabled())
		{
			log.debug("AlcAreaCodeTree()");
		}

		charTree = new AlcCharsTree();
	}

	/**
	 * Insert <code>areaCode</code> in the Chars Tree.
	 * 
	 * @param areaCode
	 *            The area code to insert in the Chars Tree
	 * @return <code>true</code> if <code>areaCode</code> was inserted and <code>false</code> otherwise
	 * @exception IllegalArgumentException
	 *                if <code>areaCode</code> is null
	 * @exception NumberFormatException
	 *                if <code>areaCode</code> contains characters other than digits
	 */
	public boolean insert(String areaCode) throws IllegalArgumentException, NumberFormatException
	{
		boolean		ret = false;

		if (log.isDebugEnabled())
		{
			log.debug("Inserting '" + areaCode + "' ...");
		}

		// A null code is rejected before anything reaches the tree.
		if (areaCode == null)
		{
			throw new IllegalArgumentException();
		}
		// Every character must be '0'-'9'; an empty string passes this check.
		for (int i=0; i<areaCode.length(); i++)
		{
			char c = areaCode.charAt(i);
			if ((c < '0') || (c > '9'))
			{
				throw new NumberFormatException();
			}
		}

		// Inserts only when isPresent does not return the whole code, so a repeated code yields
		// false and the tree is left unchanged.
		if (charTree.isPresent(areaCode).compareTo(areaCode) != 0)
		{
			charTree.insert(areaCode);
			ret = true;
		}
		
		if (log.isDebugEnabled())
		{
			if (ret)
			{
				log.debug("Insert successful for '" + areaCode + "'");
			}
			else
			{
				log.debug("Insert failed for '" + areaCode + "'");
			}
		}

		return ret;
	}

	/**
	 * Searche a known area code in the nationalNumber.
	 * 
	 * @param number
	 *            The national number to search an area code in
	 * @return <code>String</code> containing the area code at the begining of <code>number</code>
	 *         and <code>null</code> if no valid area code was found.
	 */
	public String extractAreaCode(String number)
	{
		String			restNumber;

		// Trims the result of isPresent from the right, one digit at a time, until isAreaCode
		// accepts it. This gives the longest accepted prefix.
		restNumber = charTree.isPresent(number);
		while (!(restNumber.length() == 0) && !charTree.isAreaCode(restNumber))
		{
			restNumber = restNumber.substring(0, restNumber.length()-1);
		}

		// Null, never an empty string, signals that no prefix was accepted.
		if (restNumber.length() == 0)
		{
			return null;
		}
		else
		{
			return restNumber;
		}
	}

	/**
	 * @return <code>String</code> that represents the AlcAreaCodeTree object.
	 */
	public String toString()
	{
		return charTree.toString();
	}

	/**
	 * test
	 */
	public static void main(String[] args)
	{
		AlcAreaCodeTree			tree = new AlcAreaCodeTree();
		
		tree.insert("123");
		tree.insert("126");
		tree.insert("1234");
		tree.insert("235");
		tree.insert("456");
		tree.insert("789");
		tree.insert("123456");
		tree.insert("45698");
		tree.insert("11234556");
		tree.insert("7894614");
		tree.insert("4711417");
		
		System.out.println("Extract area code from '123456789' : " + tree.extractAreaCode("123456789"));
		System.out.println("Extract area code from '123056789' : " + tree.extractAreaCode("123056789"));
		System.out.println("Extract area code from '987654321' : " + tree.extractAreaCode("987654321"));

		System.out.println(tree);
	}
}
