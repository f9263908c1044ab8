package com.jalvelio.util.datablocks;

import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.util.invoke.constructs.ex.ContextAwareTransform;

import java.util.Iterator;

/**
 * <b><i>T R A N S F O R M </i></b>
 * 
 * <p>
 * Transform class. Transforms one block into 0 or more blocks.<br>
 * Instances of this class will not have state <br>
 * between calls to the transform method.<br>
 */
public interface DataBlockTransform <C> 
	extends ContextAwareTransform<DataBlock, C, Iterator<DataBlock>>
{
	/**
	 * Apply transform to item
	 * 
	 * @param item
	 *            the item to be applied to
	 * @param context
	 *            the context of the transformation
	 * @return an iterator of copies of items transformed
	 * @throws Exception
	 *            if an error occurs
	 */
	Iterator<DataBlock> transform( DataBlock item, C context)
		throws Exception;

}
