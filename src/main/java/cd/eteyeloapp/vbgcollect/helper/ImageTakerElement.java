/*
 * A form field that shows a labeled picture area with a button for taking a photo, built from the
 * image_taker_element layout. createFieldView inflates the layout, getAddButton exposes its button
 * so callers can attach a click action, and setImage puts a supplied bitmap into the round image
 * view.
 */
package cd.eteyeloapp.vbgcollect.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import cd.eteyeloapp.vbgcollect.R;

import com.github.solvavik.nexusdialog.controllers.LabeledFieldController;

import de.hdodenhof.circleimageview.CircleImageView;

public class ImageTakerElement extends LabeledFieldController {
    public ImageTakerElement(Context context, String key, String label) {
        super(context, key, label, false);
    }

    @Override
    public View createFieldView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the layout root's own layout parameters are not applied at
        // this point.
        return inflater.inflate(R.layout.image_taker_element, null);
    }

    public ImageButton getAddButton(){
        return  (ImageButton) getView().findViewById(R.id.take_picture_imagebutton);
    }

    public void setImage(Bitmap bitmap){
        // A null bitmap leaves the current picture in place.
        if(bitmap!=null){
            CircleImageView imageView = (CircleImageView) getView().findViewById(R.id.imageview_picture);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void refresh() {
    }
}
