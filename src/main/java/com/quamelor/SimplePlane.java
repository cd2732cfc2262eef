/*
 * Turns tracked facial landmarks into a textured mesh. setMask loads a Mask and, through init,
 * builds texture coordinates (mirrored by flipVertices for the front camera), triangle indices and
 * a centered rest-pose vertex array. calculateVertices then overwrites that same vertices array
 * with normalized device coordinates from a CameraToGLMapping: landmark vertices directly, two
 * mouth corners pulled toward an inner-lip midpoint, and seven forehead points stepped
 * perpendicular to the brow line. It hands the array to the mesh as the first or second face and
 * clears isLoading. slope, computed there, is shared with the forehead helpers and with rotated.
 */
package com.quamelor;

import android.hardware.Camera;

import com.belnenex.face.swap.CameraToGLMapping;
import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.Vertices;

import java.util.ArrayList;

public class SimplePlane extends Mesh {
    /**
     * Set by setMask and cleared at the end of every calculateVertices call, whether or not
     * anything was computed.
     */
    public boolean isLoading;
    /**
     * slope is dy/dx from landmark 21 to landmark 22, recomputed on each frame that has landmarks;
     * slope2 copies it for a second face and is zeroed when keypoints is 1.
     */
    float slope, slope2;
    float face_width;
    boolean frontCam;
    Mask mask;
    float[] textureCoordinates;
    float[] vertices;
    /**
     * Nose length divided by 80, recomputed on each frame that has landmarks.
     */
    float sf = 1;
    /**
     * Seven ratios read from the mask on each frame; entries 6 down to 0 scale the nose length for
     * forehead vertices 68 to 74.
     */
    ArrayList<Float> headProportionsList = new ArrayList<>();

    public SimplePlane(float width, float height) {

    }

    public SimplePlane() {
        this(1.0f, 1.0f);
    }

    public float getSlope(){
        return slope;
    }

    public void setSlope(float slope){
        this.slope = slope;
    }

    /**
     * arr holds interleaved x,y pairs, so point k sits at arr[2k] and arr[2k+1]; the result is the
     * Euclidean distance, e.g. (0,0) and (3,4) give 5.
     */
    public float distanceBtwPoints(float[] arr, int pos1, int pos2){
        return  (float) Math.sqrt((arr[pos2*2] - arr[pos1*2]) * (arr[pos2*2] - arr[pos1*2]) +
                                (arr[(pos2*2) + 1] - arr[(pos1*2) + 1]) * (arr[(pos2*2) + 1] - arr[(pos1*2) + 1]));
    }

    /**
     * Triangle indices copied from the mask in init and handed to the mesh there.
     */
    short[] indices;
    /**
     * Needs setMask first, since it reads mask and the vertices array that init allocated; with a
     * null mapping or no vertices only the hand-off at the end runs. keypoints 1 installs this
     * array as the only face, 2 installs it as the second face together with its texture
     * coordinates, and any other value passes nothing to the mesh.
     */
    public void calculateVertices(Camera.Size previewSize, CameraToGLMapping mapping, int keypoints) {
        if(mapping != null && vertices != null && vertices.length >0){
            // Half extents for pixel-to-NDC scaling: x uses the preview height and y the preview
            // width, so v/(size/2) - 1 here equals the 2*v/size - 1 used in the z<60 branch.
            float w2 = previewSize.height*0.5f, h2 = previewSize.width*0.5f;
            float[] shape = mapping.getVertices();
            float dist = 0;
            float[] midPoint = null;
            float nose_length = 0;
            if(shape.length>0){
                headProportionsList = mask.getHeadProportionList();
                // Landmarks 30 and 27 give the nose length that scales every forehead offset.
                nose_length = distanceBtwPoints(shape, 30,27) * 1;
                sf = nose_length/80;
                // Landmarks 21 and 22 sit at [42],[43] and [44],[45]; a zero x difference gives an
                // infinite or NaN slope rather than an exception.
                slope = (shape[45]-shape[43]) * 1f/(shape[44]-shape[42]);
                setSlope(slope);
            }

            float x, y;
            // i advances 3 per mask vertex. Vertices 0–67 come from landmarks and 68–74 are
            // forehead points. With an empty shape no vertex is computed, so all keep their
            // previous values.
            for(int z=0, i=0; shape.length>0 && z<mask.getVertList().size(); z++){
                // Forehead vertices: each case picks an odd pos, the y of landmark (pos-1)/2 with
                // its x at pos-1, and steps head_dist along the direction perpendicular to the
                // brow line. The sign 1 candidate (smaller y) is kept only if it lies across a
                // brow line from landmark 30 or on it; otherwise the sign flips to -1.
                // headProportionsList must hold at least seven entries.
                if(z>67){
                    float head_dist, pointX, pointY;
                    int pos;
                    switch (z){
                        // pos 53 is landmark 26; its side test uses the outer line through
                        // landmarks 17 and 26.
                        case 68: pos = 53;
                            head_dist = nose_length * headProportionsList.get(6);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkEdgePointsIfOppositeSide(shape, pointX, pointY)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            // Same pixel-to-NDC conversion as the landmark branch, with y negated.
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        case 69:pos = 51;
                            head_dist = nose_length * headProportionsList.get(5);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkIfOppositeSide(shape, pointX, pointY, 18, 25)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        case 70: pos = 49;
                            head_dist = nose_length * headProportionsList.get(4);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkIfOppositeSide(shape, pointX, pointY, 19, 24)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        // pos 55 is landmark 27, tested against the line through landmarks 21 and
                        // 22.
                        case 71: pos = 55;
                            head_dist = nose_length * headProportionsList.get(3);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkIfOppositeSide(shape, pointX, pointY, 21, 22)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        case 72: pos = 39;
                            head_dist = nose_length * headProportionsList.get(2);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkIfOppositeSide(shape, pointX, pointY, 19, 24)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        case 73: pos = 37;
                            head_dist = nose_length * headProportionsList.get(1);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkIfOppositeSide(shape, pointX, pointY, 18, 25)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                        case 74: pos = 35;
                            head_dist = nose_length * headProportionsList.get(0);
                            pointY = pointYAtDistance(head_dist, shape[pos], 1);
                            pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            if(!checkEdgePointsIfOppositeSide(shape, pointX, pointY)){
                                pointY = pointYAtDistance(head_dist, shape[pos], -1);
                                pointX = pointXAtDistance(shape[pos-1], shape[pos], pointY);
                            }
                            vertices[i+1] = -1 * (pointY/h2 - 1);
                            vertices[i] = pointX/w2 - 1;
                            vertices[i+2] = 0;
                            break;
                    }
                }else {
                    // Landmarks 0 to 59 map one-to-one; e.g. with a preview height of 480, x = 360
                    // gives 2*360/480 - 1 = 0.5.
                    if(z<60){
                        x = 2 * shape[(z * 2)] / previewSize.height -1f;
                        y = 2 * shape[(z * 2) + 1] / previewSize.width - 1f;
                        vertices[i] = x;
                        vertices[i+1] = -1 * (y);
                        vertices[i+2] = 0;
                    }else {
                        switch (z){
                            // dist is landmark 48's distance to the inner-lip midpoint;
                            // sectionFormula with weights dist-2 and 2 lands exactly 2 units from
                            // landmark 48 toward that midpoint.
                            case 60: {
                                // mid point between landmarks 61 and 64
                                float midPointX = (shape[122] + shape[128]) * 0.5f;
                                float midPointY = (shape[123] + shape[129]) * 0.5f;
                                dist = (float) Math.sqrt((shape[96] - midPointX) * (shape[96] - midPointX) +
                                        (shape[97] - midPointY) * (shape[97] - midPointY));
                                midPoint = new float[]{midPointX, midPointY};
                                float[] point = sectionFormula(dist - 2, 2, midPoint, 48, shape);
                                vertices[i] = point[0]/w2 - 1;
                                vertices[i+1] = -1 * (point[1]/h2 - 1);
                                vertices[i+2] = 0;
                                break;
                            }
                            // Relies on z = 60 having run earlier in this same loop to set dist
                            // and midPoint. Because dist was measured from landmark 48, the point
                            // lies 2·d54/dist from landmark 54, where d54 is landmark 54's
                            // distance to the midpoint; that is 2 units only when both corners are
                            // equally far from the midpoint.
                            case 64: {
                                float[] point64 = sectionFormula(dist - 2, 2, midPoint, 54, shape);
                                vertices[i] = point64[0]/w2 - 1;
                                vertices[i+1] = -1 * (point64[1]/h2 - 1);
                                vertices[i+2] = 0;
                                break;
                            }
                            // The remaining mouth vertices shift past the two built corners: 61–63
                            // read landmarks 60–62 and 65–67 read landmarks 63–65.
                            default : {
                                int pos;
                                if(z<64) pos = z-1;
                                else pos = z-2;
                                x = 2 * shape[(pos * 2)] / previewSize.height -1f;
                                y = 2 * shape[(pos * 2) + 1] / previewSize.width - 1f;
                                vertices[i] = x;
                                vertices[i+1] = -1 * (y);
                                vertices[i+2] = 0;
                                break;
                            }
                        }
                    }
                }
                i+=3;
            }
        }
        // Runs even when the mapping was null, so the previous or rest-pose vertices are still
        // handed over.
        if(vertices != null) {
            if(keypoints ==1) {
                setVertices(vertices);
                setVertices2(null);
                setSlope(slope);
                setslope2(0);
            }else {
                if(keypoints == 2){
                    setVertices2(vertices);
                    setTextureCoordinates(textureCoordinates);
                    setslope2(slope);
                }
         }
        }
        isLoading = false;
    }

    public float getslope2(){
        return slope2;
    }

    private void setslope2(float slope){
        this.slope2 = slope;
    }

    /**
     * Weighted average of landmark stPos (weight m) and midPoint (weight n), which lies n/(m+n) of
     * the way from the landmark to the midpoint; e.g. landmark (0,0), midpoint (10,0), m 8, n 2
     * give (2,0). If m+n is zero the coordinates are not finite.
     */
    public float[] sectionFormula(float m, int n, float[] midPoint, int stPos, float[] shape) {
        float x = (m * shape[(stPos * 2)] + n * midPoint[0]) * 1f / (m + n);
        float y = (m * shape[(stPos * 2) + 1] + n * midPoint[1]) * 1f / (m + n);
        float[] point = {x, y};
        return point;
    }

    /**
     * True when (pointX,pointY) and landmark 30 ([60],[61]) lie on opposite sides of the line
     * through landmarks en1 and en2, or either lies on it: the product of their signed side values
     * is ≤ 0.
     */
    boolean checkIfOppositeSide(float[] shape, float pointX, float pointY, int en1, int en2){
        return ((shape[en1 *2 + 1] - shape[en2 *2 + 1]) * (pointX - shape[en1 *2])+(shape[en2 *2] - shape[en1 *2]) * (pointY - shape[en1 *2 + 1])) * ((shape[en1 *2 + 1] - shape[en2 *2 + 1]) * (shape[60] - shape[en1 *2])+(shape[en2 *2] - shape[en1 *2]) * (shape[60 + 1] - shape[en1 *2 + 1])) <= 0;
    }


    /**
     * Same test as checkIfOppositeSide with the line fixed through landmarks 17 ([34],[35]) and 26
     * ([52],[53]).
     */
    boolean checkEdgePointsIfOppositeSide(float[] shape, float pointX, float pointY){
        return  ((shape[35]- shape[53])*(pointX - shape[34]) + (shape[ 52] - shape[34])* (pointY - shape[35]))*
                ((shape[35] - shape[53])*(shape[60] - shape[34]) + (shape[ 52] - shape[34])* (shape[60+1] - shape[35])) <= 0;
    }

    /**
     * Steps along (-slope, 1), which is perpendicular to a line of that slope; paired with
     * pointYAtDistance, the point sits dis from (x1, y1). E.g. slope 0.75 and dis 50 give a step
     * of (30, -40).
     */
    float pointXAtDistance(float x1, float y1, float y2){
        return  x1 - (getSlope() * (y2 - y1));
    }

    /**
     * Vertical part of a step of length dis along (-slope, 1) is dis/sqrt(slope² + 1); it is
     * subtracted for i = 1 and added for i = -1. E.g. slope 0, dis 50 and y1 200 give 150 for i =
     * 1.
     */
    float pointYAtDistance(float dis, float y1, int i){
        return  (float)(y1 - (i * Math.sqrt(dis * dis * 1f/(getSlope() * getSlope() + 1f))));
    }

    /**
     * Rotates (x, y) about vertex 28 (vertices[84], [85]) by the angle of the line between
     * vertices 39 ([117],[118]) and 42 ([126],[127]), and returns the rotated x when is_x,
     * otherwise y. For the front camera the endpoints are reversed, which turns the angle by 180
     * degrees.
     */
    public float rotated(float x, float y, boolean is_x){
        double degree =0, cosD, sinD;
        float ypos1, ypos2, xpos1, xpos2;
        if(frontCam) {
            ypos2 = vertices[118];
            ypos1 = vertices[127];
            xpos2 = vertices[117];
            xpos1 = vertices[126];
        }
        else{
            ypos1 = vertices[118];
            ypos2 = vertices[127];
            xpos1 = vertices[117];
            xpos2 = vertices[126];
        }
        degree = (Math.atan2(ypos2 - ypos1, xpos2 - xpos1));

        // The conversion to degrees and back leaves the angle unchanged; a horizontal line gives
        // 0, so the input coordinate comes back as it was.
        degree = Math.toDegrees(degree);
        cosD = Math.cos(Math.PI * degree / 180.0);
        sinD = Math.sin(Math.PI * degree / 180.0);
        if(is_x) return (float)(vertices[84] + (x - vertices[84]) * cosD - (y - vertices[85]) * sinD);
        else return (float)(vertices[85] + (x - vertices[84]) * sinD + (y - vertices[85]) * cosD);
    }


    /**
     * Must run before calculateVertices; isLoading stays true until the next calculateVertices
     * call.
     */
    public void setMask(Mask mask, boolean isFront){
        this.mask = mask;
        this.frontCam = isFront;
        isLoading = true;
        init(isFront);
    }

    void init(boolean isFront){
        textureCoordinates = new float[mask.getVertList().size() * 2];
        ArrayList<Vertices> list = mask.getVertList();
        // For the front camera the texture coordinates come from the mirrored list, so vertex k
        // samples the mask at its left-right partner. An empty list returns here, before indices
        // and vertices are built or handed to the mesh.
        if(isFront) {
            list = flipVertices(mask);
            if(list == null) {
                return;
            }
        }
        for(int i=0, j=0; i<list.size(); i++, j+=2) {
                textureCoordinates[j] = list.get(i).getvX();
                textureCoordinates[j + 1] = list.get(i).getvY();
        }

        // Unboxes each index into the short array; i and ind always match.
        indices = new short[mask.getIndices().size()];

        for(int i=0, ind=0; i<=mask.getIndices().size()-1; i++, ind++){
            indices[ind] = mask.getIndices().get(i);
        }

        // Rest-pose positions centered on the origin, three floats per vertex to match the
        // calculateVertices loop. E.g. vX 0.75 with mask width 200 gives 150 - 100 = 50, and vY
        // 0.25 with height 200 gives -(50 - 100) = 50.
        vertices = new float[mask.getVertList().size() * 3];
        for(int i=0, j=0; i<mask.getVertList().size(); i++, j+=3) {
            vertices[j]= mask.getVertList().get(i).getvX() * mask.getMaskWidth() * 1f - 0.5f * mask.getMaskWidth();
            vertices[j+1] = -1 *(mask.getVertList().get(i).getvY() * mask.getMaskHeight() * 1f - 0.5f * mask.getMaskHeight());
            vertices[j+2] = 0;
        }

        setIndices(indices);
        setVertices(vertices);
        setTextureCoordinates(textureCoordinates);
    }

    /**
     * Reorders the list returned by getVertList in place by swapping left-right partners. Indices
     * 8, 27–30, 33, 51, 57, 62, 66 and 71 are never swapped. The list needs at least 75 entries,
     * since index 74 is swapped.
     */
    private ArrayList<Vertices> flipVertices(Mask mask) {
        ArrayList<Vertices> tempShape = mask.getVertList();
        // An empty list yields null, which init takes as its signal to stop.
        if(tempShape.size()==0) {return null;
        }
        else {
            //jaw
            for(int i=0; i<8; i++) swapVertices(tempShape, i, 16-i);
            //brows
            for(int i=17; i<22; i++) swapVertices(tempShape, i, 43-i);
            //eyes
            swapVertices(tempShape, 36, 45);
            swapVertices(tempShape, 37, 44);
            swapVertices(tempShape, 38, 43);
            swapVertices(tempShape, 39, 42);
            swapVertices(tempShape, 40, 47);
            swapVertices(tempShape, 41, 46);
            //nose
            swapVertices(tempShape, 31, 35); swapVertices(tempShape, 32, 34);
            //upperlips
            swapVertices(tempShape, 48, 54); swapVertices(tempShape, 49, 53);
            swapVertices(tempShape, 50, 52);
            //lowerlips
            swapVertices(tempShape, 55, 59); swapVertices(tempShape, 58, 56);
            swapVertices(tempShape, 60, 64); swapVertices(tempShape, 61, 63);
            //inner mouth and forehead points
            swapVertices(tempShape, 67, 65);
            swapVertices(tempShape, 74, 68); swapVertices(tempShape, 73, 69);
            swapVertices(tempShape, 72, 70);
        }
        return tempShape;
    }

    void swapVertices(ArrayList<Vertices> tempShape, int first, int second) {
        Vertices shape = tempShape.get(first);
        tempShape.set(first, tempShape.get(second));
        tempShape.set(second, shape);
    }
}
