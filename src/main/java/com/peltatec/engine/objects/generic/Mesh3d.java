package com.peltatec.engine.objects.generic;

import com.peltatec.engine.animations.Animation;
import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.engine.animations.deformations.Deformation;
import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.math.geom.Vec3F;
import com.peltatec.util.ModelViewState;
import com.peltatec.util.android.MemAlloc;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A drawable mesh built from vertices and primitive indices. It is drawn in its
 * model space with a scale applied; deformations work on a copy of its vertices.
 */
public class Mesh3d extends Drawable{
    
    /**
     * The scale is applied to the model-view state at draw time through preDrawTransform. It is
     * never written into the vertex data.
     */
    protected final Vec3F scale = Vec3F.UNIT_SCALE();
    private final Mesh3dModel myModel;
    protected FloatBuffer transformedVertexCoordsBuffer; // vertex coordinates after deformations, reset from the model before animating
    
    // constructors
    public Mesh3d(Mesh3dModel theModel){
       super(theModel);
       myModel = theModel;
        // _init() reads myModel, so it must run after the assignment above. It sizes the
        // transformed buffer from the model's numVertexCoords.
        if(_init() == false){
            throw new ExceptionInInitializerError("Mesh3d constructor: failed in init()");
        }
    }
    
    public Mesh3d(VertexMode vertexMode, float[] vertices, Primitive primitive,
            short[] primitiveIndices){
        super(new Mesh3dModel(vertexMode, vertices, primitive, primitiveIndices));
        // This cast holds because super() was given a Mesh3dModel on the line above.
        myModel = (Mesh3dModel)model;
        _init();
    }

    ////////////////////////////////////// GETTERS //////////////////////////////////////
    public final Mesh3dModel getMyModel(){
        return myModel;
    }
    
    public final Vec3F getScale() {
        return scale.clone();
    }
    public final void setScale(Vec3F scale) {
        this.scale.set(scale);
    }
    public final void setScale(float x, float y, float z) {
        scale.set(x, y, z);
    }

    
    private final boolean _init(){
        if(myModel == null){
            return false;
        }else{
            // The capacity equals the model's numVertexCoords, which is numVertices * 3, the same
            // as vertexCoordBuffer. This lets resetTransformedVertices copy the whole model buffer
            // in.
            transformedVertexCoordsBuffer = MemAlloc.getNewDirectFloatBuffer(
                    myModel.numVertexCoords);
            return true;
        }
    }
    
    /////////////////////////////// Overridden Base class functions /////////////////////////
    @Override
    protected boolean preDrawTransform(ModelViewState preDrawMvState){
        if(preDrawMvState != null){
            // the only transformation is scaling
            if(preDrawMvState.scale(scale)){
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected boolean drawPointMode(DrawingTool drawParams){
        return true;
    }
    
    @Override
    protected boolean drawLineMode(DrawingTool dt){
        try {
            // Edges are drawn from the transformed vertices, so the current deformations are
            // shown. The edge indices come unchanged from the model.
            return dt.drawLines(transformedVertexCoordsBuffer, myModel.edgeModeIndexBuffer, myModel.numEdges,
                    edgeModeColor, blendColor);
        } catch (IDrawingTool.DrawingException ex) {
            System.out.println("EXCEPTION IN drawLineMode..");
            // A drawing exception becomes a false return, which stops drawSelf() and the draw
            // order chain above it.
            return false;
        }
    }
    
    @Override
    protected boolean drawSurfaceMode(DrawingTool drawParams){
        return true;
    }

    /**
     * Additionally accepts deformations of the model.
     * @param anim The animation to check.
     * @return True if the animation is accepted.
     */
    @Override
    protected boolean acceptsAnimation(Animation anim){
        if(super.acceptsAnimation(anim)){
            return true;
        }else{
            // Deformations are accepted in addition to whatever the base class accepts, and they
            // are handled by animate() below.
            return anim instanceof Deformation;
        }
    }
    
    @Override
    protected boolean animate(ModelAnimation anim, float time){
        // The source is always the model's own vertex buffer, and the output goes to the
        // transformed buffer. The model's vertices are therefore never changed by a deformation.
        if(anim instanceof Deformation){ // deformation to be applied on the model
            return ((Deformation)anim).animate(
                    myModel.vertexCoordBuffer, // source vertices of the model
                    time, transformedVertexCoordsBuffer); // result is written to the transformed buffer
        } else { // other animations
            return super.animate(anim, time); // use the default behavior
        }
    }
    
    /**
     * This method is called just before an update is performed on an object.
     * Resets the transformed vertices to the model's vertices.
     * @param parentMV The MV state of parent container.
     * @return True if object should update itself, false if not.
     */
    @Override
    protected boolean prepareForAnimate(ModelViewState parentMV){
        // Because of short-circuiting, the transformed vertices are reset only when the base class
        // agrees to update. If it refuses, false is returned without a reset.
        return (super.prepareForAnimate(parentMV) && myModel.resetTransformedVertices(
                transformedVertexCoordsBuffer));
    }
 
    /////////////////////////////// Inner classes ///////////////////////////////
    /**
     * Model of a mesh, holding its vertex coordinates and the vertex indices of its edges.
     */
    public static class Mesh3dModel extends Drawable.Model{
       /**
        * numVertexCoords is always numVertices * 3, whatever the input VertexMode. numEdgeIndices
        * is numEdges * 2.
        */
       protected int numVertices, numNormals, numTriangles, numEdges, numVertexCoords, numNormalCoords, numEdgeIndices;
       /**
        * These flags let init() skip steps that were already done, such as geometry numbers set by
        * analyze().
        */
       private boolean areGeometryNumbersSet, areOtherNumbersSet, areBuffersAllocated;
       protected FloatBuffer vertexCoordBuffer;
       protected ShortBuffer edgeModeIndexBuffer;
       
       // constructors
       protected Mesh3dModel(VertexMode vertexMode, float[] vertices, Primitive primitive, short[] primitiveIndices){
            this.numVertices = this.numNormals = this.numTriangles = this.numEdges = this.numVertexCoords =
                    this.numNormalCoords = this.numEdgeIndices = 0;
            this.areGeometryNumbersSet = this.areOtherNumbersSet = this.areBuffersAllocated = false;
            // The order matters. analyze() sets the counts, init() derives buffer sizes from them
            // and allocates, and createModel() fills the buffers it allocated.
            if(analyze(vertexMode, vertices, primitive, primitiveIndices) == false){
                throw new ExceptionInInitializerError("Mesh3dModel constructor: failed to analyze the given data.");
            }
            if(init() == false){ 
                throw new ExceptionInInitializerError("Poly2dModel constructor: Failed in initialization ");
            }
            if(createModel(vertexMode, vertices, primitive, primitiveIndices) == false){ 
                throw new ExceptionInInitializerError("Poly2dModel constructor: Failed in creation ");
            }
       }
       
        /**
         * Checks if specified geometry parameters are valid. They are valid when there's
         * at least one vertex and at least one edge or triangle.
         * @return true if parameters are valid.
         */
        private boolean isGeometryValid(int numVertices, int numEdges, int numTriangles){
            // For example, 4 vertices with 0 edges and 0 triangles fails, as does 0 vertices with
            // any number of edges.
            if(numVertices > 0 && (numEdges > 0 || numTriangles > 0)){
                return true;
            }else{
                return false;
            }
        }
       
       /**
        * Analyses the given data to see if they yield a valid model.
        * Sets numVertices, numEdges and numTriangles.
        */
       private boolean analyze(VertexMode vertexMode, float[] vertices, Primitive primitive, short[] primitiveIndices){
           if(vertexMode == null || primitive == null || vertices == null ||
                   primitiveIndices == null){
               return false;
           }
           //else..
           int vertexNumCoords, vertsLength, primitiveIndsLength, primitivePerPrim;
           vertsLength = vertices.length;
           vertexNumCoords = vertexMode.numCoords();
           primitiveIndsLength = primitiveIndices.length;
           primitivePerPrim = primitive.numIndices();
           // check for validity
           if(vertsLength < 0 || vertexNumCoords <= 0 ||
                   primitiveIndsLength < 0 || primitivePerPrim <= 0){
               return false;
           }
           // Integer division drops a trailing partial vertex. For example, 7 floats in XYZ mode
           // give 2 vertices.
           this.numVertices = vertsLength / vertexNumCoords;
           // With TRIANGLES, 7 indices give 2 triangles, so 6 edges and 2 triangles. With
           // LINE_STRIP, 5 indices give 4 lines, so 4 edges and 0 triangles.
           int numPrimitives = primitive.numPrimitives(primitiveIndsLength);
           this.numEdges = primitive.shape().numEdges(numPrimitives);
           this.numTriangles = primitive.shape().numTriangles(numPrimitives);
           // check that the resulting geometry is usable
           if(isGeometryValid(numVertices, numEdges, numTriangles) == false){
               return false;
           }
           // Setting this flag stops init() from calling setGeometryNumbers() and overwriting
           // these counts.
           this.areGeometryNumbersSet = true; // others will be set when init() is called
           return true; // OK
       }
 
       /**
        * Fills the vertex coordinate buffer from the given vertices, converting each
        * vertex to the output coordinate size.
        * @param vertices The raw input vertices, that are processed here.
        * @param offset Starting position of the data in vertices to be read.
        * @param inputCoordSize The size of the input vertices. i.e. 2, 3 or 4.
        * @param outputCoordSize The size of the vertices that will be put to vertexBuffer, this must also be 2, 3 or 4.
        * @return true on success, false otherwise.
        */
       private boolean fillVertexCoords(float[] vertices, int offset, int inputCoordSize, int outputCoordSize){
           // do nothing and return if invalid params supplied
           if(inputCoordSize < VertexMode.MIN_COORDS || inputCoordSize > VertexMode.MAX_COORDS
                   || outputCoordSize < VertexMode.MIN_COORDS || outputCoordSize > VertexMode.MAX_COORDS
                   || vertices == null || this.numVertices < 0 || offset < 0){
               // Both coordinate sizes must lie within VertexMode's 2..4 range.
               return false;
           }
           float[] finalVertexArray = null; // x,y,z,x,y,z,... if internal format is 3 coords
           int i, inputCoordIndex, outputCoordIndex;
           // With zero vertices finalVertexArray stays null, so the buffer below is only cleared.
           if(this.numVertices != 0){ // if 0 vertices, then not modify any data
               int inputNumCoords = this.numVertices * inputCoordSize; // number of coords in vertices array between offset and end
               // For example, 3 XY vertices read from offset 0 need at least 6 floats.
               if((vertices.length - offset) < inputNumCoords){ // incorrect array supplied
                   return false;
               }
               // Number of coords to put in a single array step.. based on minimum of input coord size & output coord size
               int commonCoordSize = Math.min(inputCoordSize, outputCoordSize);
               // What should be the size of the final vertex buffer?
               int coordSizeDeficit = outputCoordSize - inputCoordSize;
               if(coordSizeDeficit == 0){// input and output size is the same
                   // When the sizes match, the caller's array is used directly, with no per-vertex
                   // copy.
                   finalVertexArray = vertices;
               }else{ // else make final array of right size, and if required put default values
                      // for missing coordinate to each vertex
                   int outputNumCoords = this.numVertices * outputCoordSize;
                   finalVertexArray = new float[outputNumCoords];
                   inputCoordIndex = offset; // first vertex starts at this offset 
                   outputCoordIndex = 0; // put first vertex at zero'th place
                   // A larger input is truncated per vertex. For example, XYZW to XYZ keeps x, y,
                   // z and drops w.
                   if(coordSizeDeficit < 0){ // cut down input vertex coords to fit output coord size
                       for(i=0; i<this.numVertices; i++, inputCoordIndex+=inputCoordSize, outputCoordIndex+=outputCoordSize){
                            // copy commonCoordSize number of coords from given vertices array to final array 
                            System.arraycopy(vertices, inputCoordIndex,          // from where to start in  
                                            finalVertexArray, outputCoordIndex,  // where to place final values
                                            commonCoordSize);                    // number of coords to copy
                       }
                   }else{ // have to add default coordinate values to vertices
                        // get default coordinate values
                        float defaultZ = VertexMode.defaultZCoordinate();
                        // XY to XYZ gives (x, y, 0). XY to XYZW gives (x, y, 0, 1). XYZ to XYZW
                        // gives (x, y, z, 1).
                        float defaultW = VertexMode.defaultWCoordinate();
                        // copy whatever is common to input and output
                        // and add new coord default values
                        for(i=0; i<this.numVertices; i++){
                            finalVertexArray[outputCoordIndex++] = vertices[inputCoordIndex++];// x
                            finalVertexArray[outputCoordIndex++] = vertices[inputCoordIndex++];// y
                            // z is written before w, because a 4-wide output needs a z slot even
                            // when only w is being added.
                            if(outputCoordSize > 2){// need z? or w (then need z as well!
                                if(inputCoordSize > 2){ // input has z
                                    finalVertexArray[outputCoordIndex++] = vertices[inputCoordIndex++]; // z
                                }else{
                                    finalVertexArray[outputCoordIndex++] = defaultZ;
                                }// end-if input has z value
                                if(outputCoordSize > 3){ // target size needs w coord ..
                                    if(inputCoordSize > 3){ // input also has w coord value
                                        finalVertexArray[outputCoordIndex++] = vertices[inputCoordIndex++]; // w 
                                    }else{ // need to add default w coord value
                                        finalVertexArray[outputCoordIndex++] = defaultW;
                                    }// end need to add default w value
                                }// end need w,z
                            }// end need z 
                        } // end loop over vertices
                   } // end else need to add new values and copy common
               } // end need to make new buffer 
           } // end-if have vertices to work on 

           // if initially no vertices (clears at least) or new vertices created with right size aligned data
           ((Buffer) vertexCoordBuffer).clear(); // clear if anything previously existed
           if(finalVertexArray != null){ // vertices were there to add
               // The number of floats written is numVertices * outputCoordSize. With the 3-wide
               // output used by createModel(), this equals the allocated numVertexCoords.
               vertexCoordBuffer.put(finalVertexArray, 0, (this.numVertices * outputCoordSize));
           }
           ((Buffer) vertexCoordBuffer).position(0); // reset position to start
           return true;
       
       }// end fillVertexCoords func.

       /**
        * Fills the edgeModeIndexBuffer, given primitiveIndices and Primitive.
        * @param primitiveIndices The raw input primitive indices, that are processed here.
        * @param offset Starting position of the data in primitiveIndices to be read.
        * @param primitive Primitive type.
        * @return true on success, false otherwise.
        */
       private boolean fillEdgeIndices(short[] primitiveIndices, int offset, Primitive primitive){
           if(primitiveIndices == null || this.numEdgeIndices < 0 || this.numEdges < 0 ||
                   this.numTriangles < 0 || primitive == null){
               return false;
           }
           if(primitive == Primitive.LINES || primitive == Primitive.TRIANGLES 
                   || primitive == Primitive.TRIANGLE_STRIP || primitive == Primitive.TRIANGLE_FAN
                   || primitive == Primitive.LINE_STRIP || primitive == Primitive.LINE_LOOP){ // if
                   // a supported line/primitive has been specified
               int i, primitiveIndsIterator, selectedPrimitiveInds = 0;
               short[] selectedPrimitiveIndices = null;
               short vert0Ind = 0, vert1Ind = 0, vert2Ind = 0;
               int outInder = 0; 
               
               // based on Primitive specified be combined lines or triangles
               if(primitive.shape() == PrimitiveShape.LINE){
                   // The indices needed per mode: LINES needs 2 per edge, LINE_STRIP needs edges +
                   // 1, and LINE_LOOP needs one per edge.
                   if((primitiveIndices.length - offset) < primitive.numIndices(this.numEdges)){
                       return false; // not enough values..
                   }else if(primitive == Primitive.LINES){ // user has given actual line locations
                        // Line indices are already in pairs, so they are copied as they are,
                        // starting at offset.
                        selectedPrimitiveIndices = primitiveIndices;
                        selectedPrimitiveInds = offset; // copy starts at the offset
                   }else{ // if have a strip or a loop
                       // input values must be of format : 0 1 (line 0), 1 2 (next), .. n, 0
                        selectedPrimitiveIndices = new short[this.numEdgeIndices];
                        selectedPrimitiveInds = 0;
                        // prepare for iteration
                        primitiveIndsIterator = offset;
                        outInder = 0;
                        // The first index is read once. In the loop, each edge starts where the
                        // previous edge ended.
                        vert0Ind = vert1Ind = primitiveIndices[primitiveIndsIterator++];
                        if(primitive == Primitive.LINE_STRIP){
                            // For example, strip indices 0 1 2 3 give edges (0,1), (1,2), (2,3).
                            for(i=0; i<this.numEdges; i++){
                                vert0Ind = vert1Ind; // the next line-strip line starts where other ended
                                vert1Ind = primitiveIndices[primitiveIndsIterator++];
                                selectedPrimitiveIndices[outInder++] = vert0Ind;
                                selectedPrimitiveIndices[outInder++] = vert1Ind;
                            }
                        }else /* if Primitive.LINE_LOOP */{
                            // For example, loop indices 0 1 2 give (0,1) and (1,2) here, then the
                            // closing edge (2,0) below.
                            for(i=0; i<(this.numEdges-1); i++){ // last edge is returned to beginning like a loop
                                vert0Ind = vert1Ind; // the next line starts where other ended
                                vert1Ind = primitiveIndices[primitiveIndsIterator++];
                                selectedPrimitiveIndices[outInder++] = vert0Ind;
                                selectedPrimitiveIndices[outInder++] = vert1Ind;
                            }
                            // last one
                            selectedPrimitiveIndices[outInder++] = vert1Ind;
                            // The closing edge joins the last index back to the first one read at
                            // offset.
                            selectedPrimitiveIndices[outInder++] = primitiveIndices[offset]; // end is given by first value
                        } //end-else-if Primitive.LINE_LOOP
                   } //end-if Primitive.LINES
               }else{ // triangles
                   if((primitiveIndices.length - offset) < primitive.numIndices(this.numTriangles)){
                       return false; // not enough values..
                   }
                   selectedPrimitiveIndices = new short[this.numEdgeIndices];
                   selectedPrimitiveInds = 0;
                   // each triangle : 3 indices => 3 separate lines
                   primitiveIndsIterator = offset;
                   outInder = 0;
                   // Each triangle becomes 3 separate lines. For example, 0 1 2 gives (0,1),
                   // (1,2), (2,0). An edge shared by two triangles is written twice.
                   for(i=0; i<this.numTriangles; i++){
                       if(primitive == Primitive.TRIANGLES){
                           vert0Ind = primitiveIndices[primitiveIndsIterator++];
                           vert1Ind = primitiveIndices[primitiveIndsIterator++];
                           vert2Ind = primitiveIndices[primitiveIndsIterator++];
                       }else{ // strip: i, i+1, i+2; fan: first, i+1, i+2
                           vert0Ind = primitiveIndices[primitive == Primitive.TRIANGLE_FAN ? offset : offset + i];
                           vert1Ind = primitiveIndices[offset + i + 1];
                           vert2Ind = primitiveIndices[offset + i + 2];
                       }
                       // generate lines from vertex indices
                       selectedPrimitiveIndices[outInder++] = vert0Ind;
                       selectedPrimitiveIndices[outInder++] = vert1Ind;
                       selectedPrimitiveIndices[outInder++] = vert1Ind;
                       selectedPrimitiveIndices[outInder++] = vert2Ind;
                       selectedPrimitiveIndices[outInder++] = vert2Ind;
                       selectedPrimitiveIndices[outInder++] = vert0Ind;
                   }// end-loop over triangles
               } // end-if/else primitive is line or not
               // copy to edgeMode index buffer if ok
               ((Buffer) this.edgeModeIndexBuffer).clear();
               // Exactly numEdgeIndices values are written, which equals numEdges * 2 and the
               // buffer's capacity. The read starts at offset for LINES and at 0 for the built
               // arrays.
               this.edgeModeIndexBuffer.put(selectedPrimitiveIndices, selectedPrimitiveInds, this.numEdgeIndices);
               ((Buffer) this.edgeModeIndexBuffer).position(0);
               return true;
           }
           return false;
       }
       
       /**
        * Creates the model. Given data is verified, processed and loaded
        * into the vertex and edge index buffers.
        * 
        * @param vertexMode Mode of the given vertices.
        * @param vertices The vertex coordinates.
        * @param primitive Primitive type of the indices.
        * @param primitiveIndices The primitive indices.
        * @return True on success, false otherwise.
        */
       protected boolean createModel(VertexMode vertexMode, float[] vertices, Primitive primitive, short[] primitiveIndices){
          if(vertexMode != null && primitive != null && primitiveIndices != null){
              // fill vertices
              return (fillVertexCoords(vertices, 0, vertexMode.numCoords(), 3) // output is 3 floats wide always
                      && fillEdgeIndices(primitiveIndices, 0, primitive));
          }else{
              return false;
          }
       }
       
       
       /**
        * Initializes the model based on geometry data that have been previously set.
        * Calculates remaining values (e.g. size of buffers to be allocated).
        * Allocates sufficient memory for buffers. 
        * @return True on success, False otherwise.
        */
       protected boolean init(){
           // Repeated calls do nothing once isInitialized is set. This method always returns true.
           if(isInitialized == false){
               if(areGeometryNumbersSet == false){
                   // This runs only when analyze() has not already set the counts. The base
                   // version of setGeometryNumbers() does nothing.
                   setGeometryNumbers();
                   areGeometryNumbersSet = true;
               }
               if(areOtherNumbersSet == false){
                   calcOtherNumbers();
                   areOtherNumbersSet = true;
               }
               if(areBuffersAllocated == false){
                   allocateBuffers();
                   areBuffersAllocated = true;
               }
               isInitialized = true; // success
           }
           return true;
       }
       
       /**
        * Overridden in derived categories, to set number of vertices, edges/lines, triangles etc.
        */
       protected void setGeometryNumbers(){ ; }
       
       protected void calcOtherNumbers(){
           // For example, 4 vertices need 12 floats, and 6 edges need 12 edge indices.
           this.numVertexCoords = this.numVertices * COORD_PER_VERTEX; // internally 3 (xyz) values
           this.numEdgeIndices = this.numEdges * INDICES_PER_LINE;
       }
       
       /** Allocates buffers with capacity of required size. */
       protected void allocateBuffers(){
           // These capacities are exactly what fillVertexCoords() and fillEdgeIndices() write for
           // the 3-wide output.
           this.vertexCoordBuffer = MemAlloc.getNewDirectFloatBuffer(this.numVertexCoords);
            this.edgeModeIndexBuffer = MemAlloc.getNewDirectShortBuffer(this.numEdgeIndices);
       }
       
        protected boolean resetTransformedVertices(FloatBuffer transformedVertexCoordsBuffer){
            boolean flag = false;
            // A null destination returns false and copies nothing.
            if(transformedVertexCoordsBuffer != null){
                ((Buffer) vertexCoordBuffer).position(0);
                ((Buffer) transformedVertexCoordsBuffer).position(0);
                // The bulk put copies every remaining float of the model buffer. It throws
                // BufferOverflowException if the destination holds fewer than numVertexCoords
                // floats.
                transformedVertexCoordsBuffer.put(vertexCoordBuffer);
                ((Buffer) vertexCoordBuffer).position(0); // return to default
                ((Buffer) transformedVertexCoordsBuffer).position(0);
                // Both positions are back at 0, so the next deformation or draw reads from the
                // first vertex.
                flag = true;
            }
            return flag;
        }
              
    }
    
    ////////////////////////////////////// INNER CLASSES & ENUMS //////////////////////////////////////
    
    /**
     * A vertex mode defines the mode of vertices in a vertex array.
     * A vertex mode is restricted to types specified here. I.e. no vertex
     * may be 5D or more than 4D (i.e. homogeneous coordinates).
     */
    public static enum VertexMode{
        XY{
            @Override
            public int numCoords(){
                return 2;
            }
        },
        
        XYZ{
            @Override
            public int numCoords(){
                return 3;
            }
        },
        
        XYZW{
            @Override
            public int numCoords(){
                return 4;
            }
        };
        
        /**
         * fillVertexCoords() rejects any coordinate size outside this 2..4 range.
         */
        public static final int MIN_COORDS = 2;
        public static final int MAX_COORDS = 4;
        /** Returns number of coordinates per vertex, of this vertex mode. */
        abstract public int numCoords();
        /**
         * Returns value to set as 'z' coordinate value, if not given(along with x & y values).
         * @return The default value to be set as 'z' coordinate value.
         */
        public static final float defaultZCoordinate(){
            // The defaults are z = 0 and w = 1, so a padded vertex is a homogeneous point lying in
            // the z = 0 plane.
            return 0.0f;
        }
        
        /**
         * Returns value to set as 'w' coordinate value, if not given(along with x,y & z values).
         * @return The default value to be set as 'w' coordinate value.
         */
        public static final float defaultWCoordinate(){
            return 1.0f;
        }
    };
    
    
    /**
     * A PrimitiveShape defines some basic properties of the basic shape of a Primitive.
     * A Primitive may be a 'line' or a 'triangle'.
     */
    public static enum PrimitiveShape{
        TRIANGLE{
            @Override
            public int numEdges(int numPrimitives){
                // For example, 2 triangles give 6 edges.
                return numPrimitives * 3; // 3 edges per triangle
            }

            @Override
            public int numTriangles(int numPrimitives){
                return numPrimitives; // as many Primitives as triangles
            }
        },
        LINE{
            @Override
            public int numEdges(int numPrimitives){
                return numPrimitives; // only one Primitive per line
            }

            @Override
            public int numTriangles(int numPrimitive){
                return 0; // no associated triangles
            }
        };
        
        /** Calculates and return number of edges(i.e. single lines) in given numPrimitives of this PrimitiveShape.
         *  @param numPrimitives The number of primitives to use in calculating the number of edges.
         *  @return Number of edges in given numPrimitives Primitives of this PrimitiveShape. */
        public abstract int numEdges(int numPrimitives);
        
        /** Calculates and return number of triangles in given numPrimitives of this PrimitiveShape.
         *  @param numPrimitives The number of primitives to use in calculating the number of triangles.
         *  @return Number of triangles in given numPrimitives Primitives of this PrimitiveShape. */
        public abstract int numTriangles(int numPrimitives);
    }
    
    /**
     * A drawing primitive is basically a formation of vertices
     * configured according to a specific mode, that combines specified vertices into lines or triangles.
     * (Like OPENGL modes : GL_TRIANGLES, GL_TRIANGLE_STRIP, etc..)
     */
    public enum Primitive{
        TRIANGLES {
             @Override
             public int numIndices(){ // verts per triangle
                return 3;
            }
        
            @Override
            public int numIndices(int numPrimitives){
                // For example, 4 triangles need 12 indices.
                return numPrimitives * numIndices(); // i.e. 3 verts per tri
            }
            
            @Override
            public int numPrimitives(int numIndices){
                // Integer division drops leftover indices. For example, 7 indices give 2
                // triangles.
                return (numIndices / numIndices());
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.TRIANGLE;
            }
        }, 
        
        TRIANGLE_STRIP {
             @Override
             public int numIndices(){
                 return 3; // verts in first triangle
             }
        
            @Override
            public int numIndices(int numPrimitives){
                // first triangle contributes 3 vertices, rest each 1 only
                return (numPrimitives > 0 ? numPrimitives+2 : 0); 
            }
            
            @Override
            public int numPrimitives(int numIndices){ // inverse of above function
                // For example, 6 indices give 4 triangles, and 2 or fewer give 0.
                return (numIndices > 2 ? numIndices-2 : 0);
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.TRIANGLE;
            }
            
        }, 
        
        TRIANGLE_FAN {
             @Override
             public int numIndices(){
                 return 3; // verts in first triangle
             }
        
            @Override
            public int numIndices(int numPrimitives){
                // first triangle contributes 3 vertices, rest each 1 only
                return (numPrimitives > 0 ? numPrimitives+2 : 0); 
            }
            
            @Override
            public int numPrimitives(int numIndices){ // inverse of above function
                return (numIndices > 2 ? numIndices-2 : 0);
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.TRIANGLE;
            }
        }, 
        
        LINES{
            @Override
            public int numIndices(){
                return 2; // verts per line
            }
        
            @Override
            public int numIndices(int numPrimitives){
                return numPrimitives * numIndices(); // i.e. 2 verts per line
            }
            
            @Override
            public int numPrimitives(int numIndices){
                // For example, 5 indices give 2 lines, and the last index is ignored.
                return (numIndices / numIndices());
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.LINE;
            }
        }, 
        
        LINE_STRIP {
             @Override
             public int numIndices(){
                 return 2; // verts per line
             }
        
            @Override
            public int numIndices(int numPrimitives){
                // first line contributes 2 vertices, rest each 1 only
                return (numPrimitives > 0 ? numPrimitives+1 : 0); 
            }
            
            @Override
            public int numPrimitives(int numIndices){ // inverse of above function
                return (numIndices > 1 ? numIndices-1 : 0);
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.LINE;
            }
            
        }, 
        
        
        LINE_LOOP {
             @Override
             public int numIndices(){
                 return 2; // verts per line
             }
        
            @Override
            public int numIndices(int numPrimitives){
                // The last index joins back to the first, so n indices give n lines. For example,
                // 3 indices give 3 lines.
                return (numPrimitives <= 0 ? 0 : numPrimitives); // each next vert contributes a vert only 
            }
            
            @Override
            public int numPrimitives(int numIndices){ // inverse of above function
                return (numIndices <= 0 ? 0 : numIndices);
            }
        
            @Override
            public PrimitiveShape shape(){
                return PrimitiveShape.LINE;
            }
            
        };
        
        /** A Primitive (like triangles, lines..) holds a number of vertices, equal to the return value of this function.
         *  @return The number of vertices held by a Primitive. */
        public abstract int numIndices();
        
        /** Calculates and return total number of indices a number of Primitives will hold.
         *  @param numPrimitives The number of Primitives.
         *  @return Number of vertices to be stored in end vertex index array if numPrimitives Primitives are used. */
        public abstract int numIndices(int numPrimitives);
        
        /** Calculates and returns, from given numIndices, total number Primitives such a number indices will hold.
         *  @param numIndices The number of vertices to use in end vertex index array.
         *  @return Number of Primitives held by numIndices indices. */
        public abstract int numPrimitives(int numIndices);
        
        public abstract PrimitiveShape shape();
    };
}
