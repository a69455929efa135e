/*
 * Holds a list of points and whether they are percentages or absolute values, with helpers for the
 * smallest and largest y. Its serialization hooks write and read no fields.
 */
package com.dradenia.syndeca.model;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Polygon  implements Serializable {

	public List<PointF> points;
	public CoordinateSystem coordinateSystem;


	
	/**
	 * It starts at 100, so a null list, an empty list or points with y above 100 all give 100;
	 * points with y 20 and 60 give 20.
	 */
	public double topValue(){
		double topVal = 100.0;
		if(points != null){
			for(int index = 0; index < points.size(); index++){
				PointF p = points.get(index);
				if (p.y < topVal){
					topVal = p.y;
				}
			}
		}
		return topVal;
	}
	
	/**
	 * It starts at 0, so an empty list gives 0; it reads points without a null check, so points
	 * must be set.
	 */
	public double bottomValue(){
		double bottomVal = 0.0;
		for(int index = 0; index < points.size(); index++){
			PointF p = points.get(index);
			if (p.y > bottomVal){
				bottomVal = p.y;
			}	
		}
		return bottomVal;
	}
	
	public Polygon(List<PointF> p, CoordinateSystem c){
		points = p;
		coordinateSystem = c;
		
	}
	
	@Override 
	public String toString(){
		return "POLYGON.  Coordinates:"+coordinateSystem.name()+" Points:"+points.toString();
	}
	public enum CoordinateSystem {
		PERCENT,
		ABSOLUTE,
	}
	

	// Serialization writes and reads nothing for this class
	private void writeObject (ObjectOutputStream out)
            throws IOException{
    }

    /**
     * A deserialized Polygon therefore has null points and coordinateSystem.
     */
    private void readObject (ObjectInputStream in)
	        throws IOException, ClassNotFoundException {
	}
}
