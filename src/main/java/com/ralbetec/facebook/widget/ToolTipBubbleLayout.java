/*
 * Builds a view hierarchy entirely in code: a RelativeLayout root that stacks an image above a
 * body frame and another image below it. The body frame carries a stretchable nine-patch
 * background and holds a text view to the left of an image view pinned at its top right. All three
 * images and the background are decoded from Base64 strings embedded in the source through
 * Utility.decodeBitmapFromBase64. Integer ids link the children so that RelativeLayout rules can
 * refer to one another. Negative margins make both outer images overlap the frame's edges. Only
 * the single-argument constructor creates any children; the attribute-set constructor leaves the
 * layout empty.
 */
package com.ralbetec.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.facebook.internal.Utility;

public class ToolTipBubbleLayout extends RelativeLayout {

    /**
     * Used when the layout is inflated from XML; only the superclass setup runs here, so no body,
     * text or images exist unless a caller adds them.
     */
    public ToolTipBubbleLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public ToolTipBubbleLayout(Context context) {

        super(context);

        // One 10dp pixel value is reused for the outer side margins, the padding of the text and
        // image views, and the overlap of both pointer images, so changing it changes all of these
        // spacings together.
        final int margin10dp = Utility.convertDPToPixels(context, 10);

        // The root's own params are FrameLayout params with 10dp left and right margins and no
        // vertical margin, so the bubble keeps 10dp clear of each side when a FrameLayout parent
        // uses them.
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.setMargins(margin10dp, 0, margin10dp, 0);
        setLayoutParams(rootLayoutParams);

        // The body frame is a nested RelativeLayout so the text and the image button are
        // positioned against the frame rather than against the root, which also holds the two
        // pointer images.
        RelativeLayout bodyFrame = new RelativeLayout(context);
        ImageView buttonXOut = new ImageView(context);
        TextView viewTextBody = new TextView(context);
        ImageView viewTopPointer = new ImageView(context);
        ImageView viewBottomPointer = new ImageView(context);
        
        // The ids must be distinct within their parent because BELOW and LEFT_OF rules look up
        // siblings by id; with duplicate ids a rule could anchor to the wrong view.
        bodyFrame.setId(7);
        buttonXOut.setId(3);
        viewTextBody.setId(6);
        viewTopPointer.setId(4);
        viewBottomPointer.setId(5);
        
        // Every child wraps its content, so the bubble's size comes from the text length, the
        // image sizes and the padding rather than from the parent.
        LayoutParams bodyFrameLayoutParams = new LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams buttonXOutLayoutParams = new LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams viewTextBodyLayoutParams = new LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams viewTopPointerLayoutParams = new LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams viewBottomPointerLayoutParams = new LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // The decoded bitmap's nine-patch chunk tells NinePatchDrawable which regions stretch, so
        // the frame background scales with whatever size the text needs.
        Bitmap backgroundbodyFrameDrawable = Utility.decodeBitmapFromBase64("iVBORw0KGgoAAAANSUhEUgAAAHgAAABgCAYAAADW4bYkAAAAVG5wVGMAAgIJAAAAAAAAAAAAAAAQAAAAEAAAABAAAAAYAAAAAAAAADsAAAA9AAAAFwAAAEEAAAABAAAAAQAAAAEAAAABAAAAAQAAAAEAAAABAAAAAQAAAAHlUdQlAAAORUlEQVR42u1dS48dRxU+p7vvTObhxJk4MZBICSjKIgiZh5BYRIJFELCJIMmCdX4YS8QCIyQ2PCLxSCQEiEghoEQWJHEcZBLFGc/YY8/cR38sbve91dXnnKrq2zPjeLqs9r3Tt7q6qr76zquqq4mGNKQhDWlIQxrSkIY0pCENaUhDGtKQ7pPE98k9PssJ93Ln8wDuiYCMkwKYI8/zAHYnUBEJLPoG2AJQ+s4D2J1AhXEuZQAkdbQFJgvAcuQgGJirgwvjXAj0zjpUA5GJKCOiERGtE9EDRLRGRHkk4Gcd3Bq8GRGNieiQiI6IaEJEpQA4UkAuIsDVWFofBRFt0tr2hfNPfff7xeZjX89GmxeYeDSo2RTkMSkndz6Z3vn4jZvv/+7XNL79CRHdIaKpwGB/0LD2O0cy12diVn2OiGj74WdeenFj5+mXLn3z249/8ZmvXHzw/CPbo2KUu3fXaqUNcRbyIIL6SBQR6CBO/HvEtBGB/NPpZLZ388bt96689dGbf/vjf+9++u/Lu1cu/4KIbldshsNol80mkzmCvdqRE9G5h5956eVHnvzGj7/3w1cunXtoZ7sEUVlWd4JROiLOhX7jgAZib3xrn6nlpfodoXtxxZqMKGOiW3uf3v7NL3/y5o2rf//Z7pXLP69AnnqgQgAZMSKaDcu5Zm9GROu0tvXoxs7TLz7/wiuXNrZ3tscTollJVEIao3BGLkfxaH62vo5b5+tqQRmxyyv7kAWo/mejpGWN9Vxue9ycoIyZ8oxoY3tn+/kXXrn0q5/uTXbXtv5E44Oxw+BSAFMbRpQnsDfzju2HvvSDH1167uXvPPHUs58vQTQtq7ujp9Hf1bPvysKTqqMxpMrq/qP1jbUSGN+4sXvr6NN33q4MsOSURYroTAB5Y7R18WuPP/XlizPMmYuGRvAkCEJNi3HxQrYG+ZVo5wEpXogFruWqQm6v6eUoZYIIAM3KeX9+4clnPzfauvhVItrw+t7FhC11G2tF++DmRPRAVmxe2Dy3s12WkPunYTEhQirCYxMUXQrF0onwHOB0ulsvqX7+PRfF1vUSBggLeSD0QasdaNQRINo8t7OVFQ9cqFzP3Ce7JZo1gDXrmT1wcyJa46wo8nyUA7Atm/p3WDalZz+7eRf9yM7f3JYMkDWxOrIa+LjlklB3ao8ocHswwZP1cNvj11do4+JKpjwvcs6Kwokr+KKMW0aCB3bRkb0FERUEYnijl2k++ohRDdrlqOWqIWAiRmVscGV2ONc3Gs1u2+fn6msaZGGHMNW9GwZZXRwrBHVNpEV5EMYHlsKFm6ThBY5YWMZLowqCMYimRnMsaqdfedHfsi4wWVxEgKuBnLfEKpoqGKSoOJeUIPl6Q9JCUpkQyChpOxgkpnadpTpAYauv3uOCyNySAEKT6/4uq/53RTRbIGcRNqlvZOVLFoN9fxdVBV0QGmYHjAb7AwR6BN4tFPBsK+iRAPM39xyUQdWqP5b5EWdWQR1J0qBAzeC63zUjKylUyQFwGwyGZhRqbIkFmQIgS+oPAdaFfhNBCIGsSK5okIP1cRnsHpmnixHrJsXo4RzEXLMHrkcEyDKv6hlAM56bPQifEhL6nopYiA8sbwlo8rlJ51rv1fVffnroobZ04bQV8ihQXUS3gm7/odE0zK0Gl71ZrItk6eCQHzy/IfvCyosiQVeCvYEsFSaJvhDI5IHsf0LnF6gryJ4w1tzFNsA1FqWAFVL8YA4EO1qVWbiV7rDi0KRW3ESANZEAJQAqOk0si+lgALVtD7V+99tvTjLU+T0v0S3DkbRakINTGMwRxpZzgFVLVrcjOs3chM7FnwcB3O1eiPtdtcy1/NDLqIyszBDPZsC1MIIc2mxSi8HaFB+U0ZMygaPlY4PhpEznQXFSQtIDSv05IuKvnVMDZnJbJHCZ7AUVSA1VtkDOiBlCt6EHNobyIeJ6rMB6ioiOx9QpdvmF1p5sLsBTwI0OdIRCl6zaN1EaMuW62Ok9XvF+q9Y5dE3nerGhc9kSiEXHwpmIMgDcCOdZ04SMeJltObamXEQ72B8j70mRq34mS462Jhm0eyCuxxehcLDB3uBoibGiLbAJQJwMjJXPqUvAkSCzY+/bR1v60EfQ+z2AU1QkK8TgucNhzhFa50PmCAdMEDZ6L2Xmng2TKtZUgiGWOMLhg9F+5jAOuh4uqFtaMtiadxX7w52h8b77vgN7ZWk0a/UL4lWeX3arPm49FX+m0U5/rhpCu6ndRlsURYnjvgBm5xu7bpImapj0uXxLvbp/cFwwqJ0PtpplKdAUYXL7qj/UZvd3TokR8GrryYtOwDYGYVgU9vHATVd3KqRmu8ZgcAJtScWiTxG9iLI0J76V0MAiHkcB/YRA6CEULlFWcmCxSoAWKwYaKwCclQXsX2fEFf3rG6JYCVm0fmNPfPsrYbCSv1esOpDqQDsbXJ33GwQI2zzAYsGKBjkEzxJaUNJRhe6kPBzVh2Zux9Vpqma0ymHv+pZu18xJuEuIQ/Odq/nzxcqiAkj2blI9mVUfnu3qsaRGslLbg57F8XEAvNTBTPaUTOzzHmRI8thAbkpgmUIBmrhgcRCOkPfYK6x9AVxHsojkVYONRrAnurj5XZxntb2jeErwYlKEKSKvNJeNLuJCmZeM8cvh9vGpMnjVEJSFGhOSH1+z7x1n83e9Z2h+KyZoA+onlt6PkcUAugWQrKCSRc0kJzLxnlFlRw5kVZRLDrsU84YfyTodBgsrtoO5eRUHse9nhwLBsV7KtQJox9zG1QBmMIC+237PJNwL5TPuESu615Qq63lFSIKP+Bj1UmU8rfZAcT8pWxEIhr/C3bcVWisGvd9FEVnaFnlr1woQoWwFGNoiWFMnxhYYjYcWPWMNzaWv7dX+UJf2gtp5QSDAf/z31HWwx2JtNbtlv1ir0pLW1GAFkA3jTniwsAlyO6/hbjhNk+sJrBop7wlgoJsOHlJaH58ug4UYs7VhQijCGtpSI7YMUgJWKcsQ2AiUIaCFUzeeSd1g4uSMLCmIgPYcCLzax0jeUBAJ4crp9ZDyeXVrPAzBcZ5x12nEVeLcxwZwVj2bJFqWIJ3DsLaeSekWa9sclhWnZqnCrbfAR1gygCPlgZVH5nV26kaWE+O1A4Jwumw5zv09bGIcBfeJ3OVeNb7RAqMcKKIVavlaue3f/QArSJpv48ZZKPtpnbaRRbQwshDpWq68+JA9Q9ia4wi4xxAIHNwVwno8VJmnICOPWJfmvU6RwWwtujuB0GKofKxYdmpZx5GHT5HB5DB4SP3Gqpw894abFK5+6lplInvttEYJTjxPlDb7Tx3KlzW7nacH+vbC4BYOxt5WRJHrx92xi/b6VIbhQEK5B4xxgoBTCrnsRj7nWWzROUCbFFofNfPdI5MNKY+UxC64QuL3mPt1cVajV3cgzU7o8tjNMQIsrKkB06CDjzfJoUocJ4MhMrhva6Prk+F950u0iHqzwhRKnZSIria5WFylHFa2bkRLUX6I2jVDEZPSvYjCW5CTEFONiE4hdjeRmIfr/H5hp7/7E9HSzK5/zIDprJxOyiwvsnRlGaOs+lrR3NXRjXl/RmpdY/YBmH+Ws2kJTGc0f5+DtRG42rgizFLxHIhoUk5u79492DvcPLezOTiz/ae7B3uH5eT2Li239Dc355NSFkkH6Tga7197+5Pr7+7N41nLn+D8De8yGN/hfZf+kfA3Jea38mrlt+oMrZ2k9kFsvervNz56b2+8d+0dmr+FJcTgaIARKaqP9j/4w+vXr761e/dg75DEHe+osduc/7d1jXyguSNctRuddQ1af8PM6/9elw9v5ztpZz8sdr+T+gBGvdrXHB7cPLr+/j93D6699roCcJQezD2hY2165u9VmRFmlBWbxa0740fPX3h8u1hbL6LWrt2Pornrejsh3+GdvaN33vjt1Vsf/uXVw90r/yCig0pMT6tj5hz1vpUIARwDcu4BTUd77/6PaJTd3Nt/qJxNZ/loPS/ytZwzHt5VmJDK2ay8c7B7+PG1t2+8+6/Xrt/68K+/37/66qtEtE/z9zVMBHBnDrilZMFJG3r4bK03ox5VxxrN33BWv+Vsi4gezLL1x7aeeO5b6+effDpbO/cgZ0U+wJbgd5bTWTm+tX+0f/U/Bx+8/ueyPPq4AveAlm9DO3LAlhhdekCbAGcewPXW8vUr7NYqgOtjswJ7i+YvkVhzrpM20zxrDAc1X41Tg1KDNCaiuxWgBzR/69mhc4xp+cq7sXPd1AO3AXARcI/g0V+r3KSqRFlVYuQcMQDzfQxqDMAT5xh7IlljqPVew2g/WKqYVDkfNPeaGem7lQ8MbpJEOiSAJXCTI1luhTKnUjUL68rlHmB+I6YKwHSGQK4BKL2B7xNl6rBYs5pnCouTI1kUAHkqsNF9VepMEc9u/rMGsCUJNSZLYhqWaxQC2PVkfSazUzEWxLLGXEn/nlUdLIlpjcmTgCHV6eWUEsjuK1xmSv4ygrkawGdJB/ss1pg89QCfdtHDhQKsZmRprPONqinp7xngMy6iLa9kpoBtRa7MWaWQFc0GwJJuySOZe9YZHGKyD7QFbmcrmj3rrzayxEibV8lYcM8qgy2QSw9QyUWKBrmIrJjLUilPRs2XNVlvBzmL7LVYrIns0jh6s6LZ8OW0kRgCl86IBa2RhCJBRgKoyVY0KReAmi9lkvxk670+Z000UwAIDWQYwYxSuFZNHPGb9Km+x0EBdQDYBpgMoEHh14urOjjU0da7lCgggjkwUGgAOQpskLlLjG1Fx3R26DU7FAD2rOncLjqZAiAmLdOhDp3NCaDHAMoDuEGQY8BEKnBd83NEvmEJTxrYFoBYFbC+rh9A7Q52J0BPA4AB5GMCb0hDGtKQhvSZTv8HofmsD3uq5/0AAAAASUVORK5CYII=");
        // The empty Rect gives the drawable zero padding of its own, so spacing inside the frame
        // comes only from the children's 10dp padding.
        NinePatchDrawable ninePathBackgroundBodyFrame = new NinePatchDrawable(backgroundbodyFrameDrawable, 
        		backgroundbodyFrameDrawable.getNinePatchChunk(), new Rect(), null);
        bodyFrame.setBackgroundDrawable(ninePathBackgroundBodyFrame);

        // The image view gets 10dp padding on every side, which enlarges its bounds by 20dp in
        // each direction beyond the image itself.
        buttonXOut.setImageDrawable(new BitmapDrawable(Utility.decodeBitmapFromBase64(
        		"iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAMAAADXqc3KAAAAG1BMVEWbvP+bvP+bvP+bvP+bvP+bvP+bvP+bvP+bvP+q289xAAAACXRSTlMAeoB8ff9/g4Ip8BXXAAAAfElEQVQoz3WRQQ7AIAgEqYD6/xc3BqzsNvZinYlRRxGRpwl8ajE+7mDU3ZKDsTW35MVYzE16/HgH7kPQFA5m8xnLP0P8GOZkZr1Uv/BiiK8OcJ8fJ6N1837hxWw+qZue84DRes5i9NJtB+VuLVNzt5aPM6hOPrQNzNAWfwFivQZj7RGfZwAAAABJRU5ErkJggg==")));
        
        viewTopPointer.setImageDrawable(new BitmapDrawable(Utility.decodeBitmapFromBase64(
        		"iVBORw0KGgoAAAANSUhEUgAAACoAAAATCAMAAADRaG8MAAABm1BMVEUAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPJVAVMWkQJlMAAAAAAAAAAAASKVozVZlokeEfPn0PJFAAAAAAAAAAAAASKFgyVJl4o/h9qP9qlegPI04AAAAAAAASKFd1ovh4pf53pP5plOgPI04AAAAAAAAAAAAAAAASKVZ1ofh2pP5zof5yof50ov5plOcPIkwAAAAAAAAAAAASKVYxVJhwoP5wn/5xoP5pk+cfPn0PIksAAAAAAAAAAAAAAAARKVV0ofh2o/1yof1wn/1vn/1xoP1zov13pP1ok+cfPn4OIksAAAAAAAARKFR0ofdwoP1zof0OIUoAAAARKFR0oPd1o/1yoP1vnv1wn/xok+YfP34OIUkAAAAAAAB1o/xxoPxvnvxzofx2o/wfP30OI0kAAAARKFMxU5dzoPZ1ovxunvxyoPxokuYAAAAQJ1JznvZxn/tvnvtunftunvsNIkUAAAAAAAB0oPV0ovtwn/tyoPt2ovtpkuV0oftwnvttnfptnftunfpvnvptnPq8xtG9AAAAiXRSTlMAAQIDBAcKDAkGBQsXU5JQEwgcfcjsvWMWDh6AyPv/8GUQIIH7///wZhkNEiKC+//////waBsPJIPJ////8L5pHREVJoT7//////////C+ah8nhfv//2sphvv/////8L5sIRT//////79tKIfK+/////Aqgvv/////cisY+//////x/////////zSsQVwAAAGDSURBVCjPfdJlW8JQGIBhlPVQmTGZYqEYYAeKLSoyu7t1YiAmYIs61J/tezZKhj4ftvPhvt5zrrPpdKllqOn+LUPbPzAzqb9w1On1egwnSIqGRYxrpeowhjVkZecYOQbDFK2xIBVH42RuXn4BX2giaAZpjUVSgZRQVGwuKS3jyw0sh9MMmvyLKhIgR1RYKs1V1mprDV9bZ6NUnGxVCZC01zeYG5uaW1qtbXx7h4OluBSLKINThM3Y2eVsbGrp7ultre7rHxgcIgkOT7ZRyQqu4RHnqHvMI4qe8YnJqemZWbuNpcAmKGxPc6zDNDfvXFAktLgEdtliFJCNjYWhGAPSsLLqXFvfEDchUdzcWnJv7+zu7YOlY0dQticEE5IHh1K8rSPv9vFJPViOxuB61aE0R7pOz3zn/kPpIp4kXXqvFEtEj4BOipOm6xvfrT8QDN2F4t0Fkb1/eBTQ2OQP8fT8Ekop+Bp+S/cTvn+E5IgsRyLwgBcs5MhnIJyOfsnf2j6/EuAHecFmBOnlf4YAAAAASUVORK5CYII=")));
        
        viewBottomPointer.setImageDrawable(new BitmapDrawable(Utility.decodeBitmapFromBase64(
        		"iVBORw0KGgoAAAANSUhEUgAAADAAAAAbCAMAAAANt/xAAAABwlBMVEUAAABNetRNe9RNetNGccdMedNMedJHc8oAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAARJU8dPoBFccdLeNJLedJGcsofQIIQJVEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABFcMZLeNFGcskfQIIAAAAAAAAAAAAAAAAAAAAAAAAAAAAQJE0dPn9KeNFKd9FLd9FKd9BFcccQJE8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAQI0tEb8UPI04AAAAAAAAAAAAAAAAAAAAAAAAAAAAPIkpJds9JdtBFcMYPI0wAAAAAAAAAAAAAAAAAAAAPIUhDb8REcMYfP4EPIksAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPIUcdPX5DbsRIdc5Jdc5Eb8UOI0kAAAAAAAAAAAAAAAAPIEZDb8UOI0gAAAAAAAAAAAAAAAAAAAAAAAAOIEVCbcNIdM1HdM0OIkgAAAAAAAAAAAAAAAAAAAAAAAAAAAAOIEVBbMJCbsQfP4EOIkgAAAAAAAAAAAAdPX48ZrkAAAAAAAAAAAANHD0ULmIAAAAAAAAAAADbbSJ4AAAAlnRSTlMA////+f//+gIDBAYHCQwOERcgMova+f//+tuQMyEFCAoNEBMWGjD5//rcIgsUGBwoOI7b//////uUOSkVDxIeJy8/kvmXQCMfJC42RZX///uaRzc0PEuZ+fvdnU09NSobOkJRm9z5///7oFJDGVWd+6JWSB0tPlif+f//o1pEJisxQUag+vvepFxOW931TwE7i71ZLCUQrcxSAAADAUlEQVQ4y3WTi1vSUBjG6SJx3wAtSpDBNiwYA8JbjHvGAIkKhIoUMTOtoCwmmhoIXUwqwYL/t7MNELy84+w5PM/72/e939kEgn5dYnWZ+3G7zlZwoa6cr4uBq0PCoSF2CdnF3tn/1wY8IrFEKpMrIFipUg+PXBcKb2g0GnZpNEKhECzNzVujWp0ShhRymVQiBsCYVI8YjCiG60zDI+O3T+uOeVRtwTHUaED00jGxQCwZk8kJCLaSNp3dcdc5PjE5MQk0NTU9OQF2M+Z7LkpnI90wRMhlYxIeUHi8btxn8QeC952z0/2aMT8Imey0D8e8HsUAgOHhCBWdiz10zsbj8UdxXo/NTxLJKBUJnwCifiAwn0o/dT6Ld/U882JhMRtYioRzJ4CYy9AFll+uvFp9vbYOrrX1N5m37/LLHAAqcBk6UwKh3QUfTUXnXcHE+w+AYLWR+fipGFyeBy35CmxobkrsObBjtZKMxb+pdZTy6a3t1c87uzsbmb0v6XLJpd20WxjSyo2VOwc+BKrMqSr71blU7evCl2+r33d/HPw8rCdqqWR1v6KzKVE+AgB6PeG+CNtTKV+s/9r+/edg7/CoWAYdBdghdY5BLBI0uj2h4OTYEs1QuVjfOv57/K9eLIeac9UWKNDriAf4swYlaPumOpkK5RPpo5WjdKIcSiW1UTvdmxEHcCVkCJ+iTUW1yWaplo/FYvlaqQn8S20VSNAtwAF8CgP3OgFCnXU1F4PB4GLTlVUDv44hOzMFQAMAfU0VGF3E3gqos0mHw5HMqgMtCvgLbi/Ej0jUaAgGCdIWpitUK2qqVqumaIuq0Cob8Ht6/gb7DfURViXOqOi2304tUXZ/m1YxuNIKQ4P+fsKIukmcCassNE1bdGEmR4Iv54yfI7i3ljB4YBRTFnI2hmFsuQKJWWGPgTjj79XQIwoIIFYMUwJhVhQGj0dO8gpOE1K9nACIEfZ6Ua8XNnogBSHXn+fvETK9HCEUBoiVQUEgwC49008fwSGAQQiCQBA5bx/w/wc9AucuPnef8AAAAABJRU5ErkJggg==")));
        
        // RelativeLayout resolves rules at measure time, so the frame can refer to the top pointer
        // even though the pointer is added after it.
        bodyFrameLayoutParams.addRule(RelativeLayout.BELOW, viewTopPointer.getId());
        bodyFrameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
       
        buttonXOut.setPadding(margin10dp, margin10dp, margin10dp, margin10dp);
        // Pinned to the frame's top right, the image view fixes the anchor that the text view's
        // LEFT_OF rule uses.
        buttonXOutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonXOutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 

        // The text view starts at the frame's top, and LEFT_OF ends its right edge at the image
        // view's left edge, so the text never runs under the image.
        viewTextBodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
        viewTextBodyLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonXOut.getId());
        viewTextBody.setPadding(margin10dp,margin10dp,margin10dp,margin10dp);
        // The text is drawn in opaque white (ARGB 0xffffffff), left-aligned, at 12 in TextView's
        // default scaled-pixel unit.
        viewTextBody.setTextColor(0xffffffff);
        viewTextBody.setGravity(Gravity.LEFT);
        viewTextBody.setTextSize(12);
        viewTextBodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewTextBodyLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The top pointer has no placement rules, so it sits at the root's top left. Its negative
        // bottom margin pulls the frame up by 10dp. For example, if 10dp converts to 20 px, the
        // frame starts 20 px above the pointer's bottom edge.
        viewTopPointerLayoutParams.bottomMargin = -margin10dp;
        
        viewBottomPointerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The negative top margin moves the bottom pointer 10dp up into the frame's lower edge,
        // mirroring the overlap of the top pointer.
        viewBottomPointerLayoutParams.topMargin = -margin10dp;
        viewBottomPointerLayoutParams.addRule(RelativeLayout.BELOW, bodyFrame.getId());

        
        // The image view is added to the frame before the text view, but the text view's LEFT_OF
        // rule depends only on the id and not on the order in which children are added.
        bodyFrame.addView(buttonXOut, buttonXOutLayoutParams);
        bodyFrame.addView(viewTextBody, viewTextBodyLayoutParams);
        // The frame is added to the root before the two pointers, so the pointers are drawn later
        // and appear on top of the frame where the negative margins make them overlap.
        addView(bodyFrame, bodyFrameLayoutParams);
        addView(viewTopPointer, viewTopPointerLayoutParams);
        addView(viewBottomPointer, viewBottomPointerLayoutParams);
    }
}
