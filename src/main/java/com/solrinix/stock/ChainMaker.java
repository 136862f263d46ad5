/*
 * Paints a chain device in this order: the base image, an online marker, a tray image for each
 * available side, a direction arrow and any error message. Each later item draws over the earlier
 * ones. The painters and tray makers are optional and are set through the setters, and any left
 * null is skipped.
 */
package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.net.URL;

public class ChainMaker extends DeviceMaker {
    private DirectionPainter forwardIcon, backwardIcon;
    private ImageMaker aheadTrayMaker, backTrayMaker;
    public ImageMaker xtstartedMaker;
    public ChainMaker() {};

    public ChainMaker(Point trans2d, URL imageUrl) {
        super(trans2d, imageUrl);
    }


    @Override
    protected void paint(Graphics2D g, int width, int height){
        super.paint(g,width,height);
        // The device must be a Chain, or this cast fails.
        Chain chain = (Chain)this.getDevice();
        if(chain.isOnline()){
            // The previous colour is restored afterwards, so the tray and arrow painting start
            // from the caller's colour.
            Color c =g.getColor(); // save 
            g.setColor(Color.green); 
            // The marker is at most 8 by 8 pixels, and smaller if the device area is smaller.
            g.fillRect(0, 0, Math.min(width, 8), Math.min(height, 8));// 0,0
            g.setColor(c); // restore
        }
        if(chain.isAvailAhead() && aheadTrayMaker!=null) aheadTrayMaker.paint(g);
        if(chain.isAvailBack() && backTrayMaker!=null) backTrayMaker.paint(g);
        Boolean dir = chain.getDirection();
        if(dir != null) this.drawDirection(g, chain);
        if(chain.getErrorMsg()!=null) super.paintErrorMsg(g);
    }
    
    private void drawDirection(final Graphics2D g,final Chain device){
        // TRUE picks the forward painter and FALSE picks the backward one. A missing painter draws
        // nothing.
        DirectionPainter dp = Boolean.TRUE.equals(device.getDirection()) ? this.forwardIcon : this.backwardIcon;
        if(dp!=null)    dp.drawDirection(g,0,0,1 );
    }

    /**
     * @param backwardIcon the backwardIcon to set
     */
    public void setBackwardIcon(DirectionPainter backwardIcon) {
        this.backwardIcon = backwardIcon;
    }

    /**
     * @param forwardIcon the forwardIcon to set
     */
    public void setForwardIcon(DirectionPainter forwardIcon) {
        this.forwardIcon = forwardIcon;
    }

    /**
     * @return the backwardIcon
     */
    public DirectionPainter getBackwardIcon() {
        return backwardIcon;
    }

    /**
     * @return the forwardIcon
     */
    public DirectionPainter getForwardIcon() {
        return forwardIcon;
    }

    
    /**
     * @param aheadTrayMaker the aheadTrayMaker to set
     */
    public void setAheadTrayMaker(ImageMaker aheadTrayMaker) {
        this.aheadTrayMaker = aheadTrayMaker;
    }

    /**
     * @param backTrayMaker the backTrayMaker to set
     */
    public void setBackTrayMaker(ImageMaker backTrayMaker) {
        this.backTrayMaker = backTrayMaker;
    }

    /**
     * @return the aheadTrayMaker
     */
    public ImageMaker getAheadTrayMaker() {
        return aheadTrayMaker;
    }

    /**
     * @return the backTrayMaker
     */
    public ImageMaker getBackTrayMaker() {
        return backTrayMaker;
    }
    
}
