/*
 * Splits a list or set into chunks of at most `size` elements and appends them in order to a
 * target list supplied by the caller. A set is copied to a list first, so its chunks follow the
 * set's iteration order.
 */
package com.hq.bpmn.common.simpleutil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 集合工具类
 */
public class CollectionCapacityUtil {
	
	//集合分割（将每个集合转化成指定容量的多个集合）
	public static void setCollectionCapacityList(int size,List<String> sourceCollection,List<List<String>> targetCollection){
		// Ceiling division: 10 items with size 3 gives 4 chunks. An empty source gives 0 and adds
		// nothing; size 0 throws ArithmeticException.
		int resultNo = sourceCollection.size()%size==0?sourceCollection.size()/size:sourceCollection.size()/size+1;//结果集合个数
		if(resultNo==1){
			// A single chunk is the source list itself, not a copy, so later changes to the source
			// show in the target.
			targetCollection.add(sourceCollection);
		}else{
			for(int i=0;i<resultNo;i++){
				List<String> collectionTemp = new ArrayList<String>();
				for(int j=i*size;j<(i+1)*size;j++){
					collectionTemp.add(sourceCollection.get(j));
					// Stops the final partial chunk at the last element. For 10 items with size 3,
					// the fourth chunk holds only index 9.
					if(j==sourceCollection.size()-1){
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}
	
	//集合分割（将每个集合转化成指定容量的多个集合）
	public static <T> void setCollectionCapacitySet(int size,Set<T> sourceCollection,List<List<T>> targetCollection){
		// Copying to a list gives indexed access. For a set, the single-chunk case also adds this
		// copy rather than the caller's set.
		List<T> sourceCollection1 = new ArrayList<T>(sourceCollection);
		int resultNo = sourceCollection1.size()%size==0?sourceCollection1.size()/size:sourceCollection1.size()/size+1;//结果集合个数
		if(resultNo==1){
			targetCollection.add(sourceCollection1);
		}else{
			for(int i=0;i<resultNo;i++){
				List<T> collectionTemp = new ArrayList<T>();
				for(int j=i*size;j<(i+1)*size;j++){
					collectionTemp.add(sourceCollection1.get(j));
					if(j==sourceCollection1.size()-1){
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}
	
	//集合分割（将每个集合转化成指定容量的多个集合）
	public static <T> void setCollectionCapacity(int size,List<T> sourceCollection,List<List<T>> targetCollection){
		int resultNo = sourceCollection.size()%size==0?sourceCollection.size()/size:sourceCollection.size()/size+1;//结果集合个数
		if(resultNo==1){
			// As in the string variant, one chunk shares the caller's list.
			targetCollection.add(sourceCollection);
		}else{
			for(int i=0;i<resultNo;i++){
				List<T> collectionTemp = new ArrayList<T>();
				for(int j=i*size;j<(i+1)*size;j++){
					collectionTemp.add(sourceCollection.get(j));
					if(j==sourceCollection.size()-1){
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}
}
