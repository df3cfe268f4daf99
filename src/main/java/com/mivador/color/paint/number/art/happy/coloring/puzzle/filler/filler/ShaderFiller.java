/*
 * Paints filled regions with a repeating bitmap texture instead of flat colours. Each filled
 * region's path is merged into one accumulated path, which is re-rendered through the textured
 * paint into an offscreen bitmap the size of the texture whenever regions are added or cleared;
 * draw then lays that bitmap over the white background in game mode. Replay mode keeps a second
 * offscreen bitmap that grows a cumulative path one region at a time. The fillSwapped flag decides
 * whether outlines are drawn on top or painted with the texture in replay and in the saved image.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import java.util.ArrayList;

import drawing.PathCommand;
import drawing.PathSegment;
import image.Palette;
import trace.TraceSection;

public class ShaderFiller extends ColorFiller
{
    public final Rect bounds = new Rect();
    public final Path filledPath = new Path();

    public Bitmap fillBitmap;
    public Canvas fillCanvas;

    public Bitmap replayBitmap;
    public Canvas replayCanvas;
    public Path replayPath;

    public final Paint shaderPaint;
    public boolean fillSwapped = false;

    public ShaderFiller( Context context, Palette palette, Palette textPalette, ArrayList<String> numbers, Bitmap shader )
        throws FillerException
    {
        // The texture's width and height define the rectangle handed to the base class, and bounds
        // repeats them so the fill bitmap below has the same size.
        super( context, palette, textPalette, numbers, new Rect( 0, 0, shader.getWidth(), shader.getHeight() ) );

        bounds.set( 0, 0, shader.getWidth(), shader.getHeight() );
        fillBitmap = Bitmap.createBitmap( bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888 );
        fillCanvas = new Canvas( fillBitmap );

        shaderPaint = new Paint();
        shaderPaint.setAntiAlias( true );
        shaderPaint.setFilterBitmap( true );
        shaderPaint.setDither( true );
        // REPEAT tiling on both axes keeps every point of a path inside the pattern, and since the
        // shader works in canvas coordinates the texture stays fixed under all regions instead of
        // restarting per region.
        shaderPaint.setShader( new BitmapShader( shader, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );

        // seed the filled path with the areas that are already filled
        for (PathSegment s : filledAreas)
        {
            // filledAreas is read after the base constructor, so any areas it already holds are
            // textured before the first draw.
            filledPath.addPath( s.path );
        }
        // Renders once here so fillBitmap matches filledPath before draw is ever called.
        redrawSpecial();
           }

    private void onReplayError( Throwable e )
    {
        listener.onError(e);
    }

    public final void redrawSpecial()
    {
        final TraceSection section = new TraceSection( "SpecialFiller", "updateSpecial" );
        // CLEAR wipes to fully transparent because drawPath only adds pixels; without it regions
        // dropped by clearFilled would stay visible. The whole accumulated path is redrawn each
        // time.
        fillCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
        fillCanvas.drawPath( filledPath, shaderPaint );
        section.end();
    }

    @Override
    public void doDestroy()
    {
        super.doDestroy();
        replayBitmap = null;
        replayCanvas = null;
        fillBitmap = null;
        fillCanvas = null;
    }

    @Override
    public void draw( Canvas canvas)
    {
        if( profiling )
        {
            profiler.begin();
        }

        // addReplayArea draws into the replay canvas under the same lock, so a replay frame is
        // never shown half drawn.
        synchronized( this )
        {
            fillPaint.setColor( Color.WHITE );
            canvas.drawPath( clipPath, fillPaint );

            if( isGameMode() )
            {
                hintOverlay.draw( canvas );
                if( profiling ) profiler.mark( "hint" );
                if( numberPath != null )
                {
                    canvas.drawPath( numberPath, numberPaint );
                    if( profiling ) profiler.mark( "numbers" );
                }
                if( fillBitmap != null )
                {
                    // Drawn after hints and numbers so textured regions cover them.
                    canvas.drawBitmap( fillBitmap, 0,0, shaderPaint );
                }
                if( reveal != null )
                {
                    canvas.drawPath( reveal.remaining, hintOverlay.getPaint() );
                    if( profiling ) profiler.mark( "animation" );
                }
            }
            if( isReplayMode() )
            {
                if( replayBitmap != null )
                {
                    canvas.drawBitmap( replayBitmap, 0,0, shaderPaint );
                }

                // the outline is only drawn here when the fill is not swapped
                if( !fillSwapped && null != outlinePath )
                {
                    canvas.drawPath( outlinePath,  outlinePaint );
                    if( profiling ) profiler.mark( "outline-path" );
                }
            }
            if( isGameMode() )
            {
                // draw the outline path so it shows up above the filled portions
                if( null != outlinePath )
                {
                    canvas.drawPath( outlinePath,  outlinePaint );
                    if( profiling ) profiler.mark( "outline-path" );
                }
            }
        }
        if( profiling )
        {
            profiler.end();
        }
    }

    @Override
    public void clearFilled()
    {
        // The path must be emptied before redrawSpecial, or the old regions would be painted
        // again.
        filledPath.reset();
        redrawSpecial();
        super.clearFilled();
    }

    // Add an area to fill to the current replay bitmap.
    @Override
    public void addReplayArea( int step, PathSegment region )
    {
        // replayPath is created by initReplay, which has to run first; the path is cumulative, so
        // each call repaints all earlier regions together with the new one, and step is not used.
        replayPath.addPath( region.path );

        synchronized( this )
        {
            if( replayCanvas != null )
            {
                replayCanvas.drawPath( replayPath, shaderPaint );
            }
        }
    }

    /**
     * Prepares the replay bitmap and path and clears the replay canvas.
     */
    @Override
    public boolean initReplay()
    {
        try
        {
            super.initReplay();

            if( replayBitmap == null )
            {
                // Created only once and reused by later replays.
                replayBitmap = Bitmap.createBitmap( viewBox.width(), viewBox.height(), Bitmap.Config.ARGB_8888 );
                replayCanvas = new Canvas( replayBitmap );
            }

            // A fresh path keeps regions from an earlier replay out; when swapped, the outline is
            // added so it is painted with the texture instead of stroked on top.
            replayPath = new Path();
            if( fillSwapped )
            {
                replayPath.addPath( outlinePath );
            }
            replayCanvas.drawColor( Color.WHITE );
        }
        catch( Throwable e )
        {
            // Failures are reported on the main thread and false tells the caller replay did not
            // start.
            runOnMainThread( () -> { onReplayError( e ); }  );
            return false;
        }
        return true;
    }

    @Override
    public void addFilledArea( PathCommand group, PathSegment segment )
    {
        super.addFilledArea( group, segment );
        filledPath.addPath( segment.path );
        redrawSpecial();
     }

    @Override
    public void onVisibilityChanged( boolean filledVisible )
    {
        // Only stores the flag; the new state shows at the next draw, replay or save.
        fillSwapped = filledVisible;
    }

    @Override
    public void renderSaveBitmap()
    {
        if( null == saveBitmap )
        {
            saveBitmap = Bitmap.createBitmap( viewBox.width(), viewBox.height(), Bitmap.Config.ARGB_8888 );
            saveCanvas = new Canvas( saveBitmap );
        }
        saveCanvas.drawColor( Color.WHITE );

        if( !fillSwapped)
        {
            Paint p = new Paint();
            p.setAntiAlias( true );
            p.setDither( true );;
            p.setFilterBitmap( true );
            // Unswapped: the texture bitmap goes over white, then the same paint, now black, draws
            // innerLines over it.
            saveCanvas.drawBitmap( fillBitmap, 0,0, p );

            Path outline = new Path( innerLines );
            p.setColor( Color.BLACK );
            saveCanvas.drawPath(outline, p);
        }
        else
        {
            // Swapped: filled regions and inner lines are painted together with the texture, so no
            // black lines appear.
            Path p = new Path(filledPath);
            p.addPath( innerLines );
            saveCanvas.drawPath( p, shaderPaint);
        }
    }
}
